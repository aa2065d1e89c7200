// Stand-in for the Paper server (not the real server): a world that holds blocks by position and the
// entities in it, and keeps the sounds played in it for reading.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps blocks in a map keyed by packed position, and entities and played sounds in lists; it
 * spawns only falling blocks and, where the server allows them, block displays, and throws for any
 * other kind, unlike the real server.
 */
public class World {
    private final Server server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<Sound> sounds = new CopyOnWriteArrayList<>();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    /**
     * Fixed for every world here; the real server takes the height range from the world's
     * dimension.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return location.getBlock();
    }

    public List<Entity> getEntities() {
        List<Entity> alive = new ArrayList<>();
        for (Entity e : entities) {
            if (e.isValid()) alive.add(e);
        }
        return alive;
    }

    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (type.isInstance(e)) found.add(type.cast(e));
        }
        return found;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass(), null);
    }

    /** Spawns an entity of that kind; the function sets it up before it joins the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        Entity entity;
        if (type == FallingBlock.class) {
            entity = new FallingBlock(this, location);
        } else if (type == BlockDisplay.class && server.hasDisplayEntities()) {
            entity = new BlockDisplay(this, location);
        } else {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName() + " on this server");
        }
        T typed = type.cast(entity);
        if (function != null) function.accept(typed);
        entities.add(entity);
        return typed;
    }

    /** Drops a copy of the item as an item entity at the location. */
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the location with no velocity; the real method adds a small
        // random offset.
        Item dropped = new Item(this, location, item.clone());
        entities.add(dropped);
        return dropped;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    /** Particles are only seen by players, so the stand-in shows none. */
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound);
    }

    // ---- Host side ----

    public Server getServer() {
        return server;
    }

    /** Every sound played in this world, in order. */
    public List<Sound> getPlayedSounds() {
        return new ArrayList<>(sounds);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public BlockData getStoredBlock(int x, int y, int z) {
        return blocks.get(key(x, y, z));
    }

    public void storeBlock(int x, int y, int z, BlockData data) {
        if (data == null || data.getMaterial().isAir()) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), data.clone());
        }
    }

    void tick() {
        for (Entity entity : entities) {
            if (entity.isValid()) {
                entity.tick();
            } else {
                entities.remove(entity);
            }
        }
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
