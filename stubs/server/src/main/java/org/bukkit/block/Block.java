// Stand-in for the Paper server API (not the real server): a block of a world, equal by world and
// position. Drop rule of the stand-in: leaves drop nothing, air drops nothing, every other block drops
// one of itself.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/**
 * Holds no state of its own: every read and write goes through the world's stored blocks, keyed by
 * position.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    public Material getType() {
        BlockData data = world.getStoredBlock(x, y, z);
        return data == null ? Material.AIR : data.getMaterial();
    }

    public BlockData getBlockData() {
        BlockData data = world.getStoredBlock(x, y, z);
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /** The stand-in has no block physics, so applyPhysics changes nothing. */
    public void setType(Material type, boolean applyPhysics) {
        world.storeBlock(x, y, z, type.createBlockData());
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.storeBlock(x, y, z, data);
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public Collection<ItemStack> getDrops() {
        return getDrops(null);
    }

    /**
     * The tool is ignored, and air, water and leaves drop nothing; the real server rolls the
     * block's loot table with the tool, so stone broken with no tool drops nothing there but one
     * stone here.
     */
    public Collection<ItemStack> getDrops(ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        Material type = getType();
        if (!type.isAir() && type != Material.WATER && !Tag.LEAVES.isTagged(type)) {
            drops.add(new ItemStack(type));
        }
        return drops;
    }

    public boolean breakNaturally() {
        return breakNaturally(null);
    }

    /** Drops what getDrops gives at the block's centre and turns it into air. */
    public boolean breakNaturally(ItemStack tool) {
        if (getType().isAir()) return false;
        Location center = getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack drop : getDrops(tool)) {
            world.dropItemNaturally(center, drop);
        }
        setType(Material.AIR);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + getType() + " at " + x + "," + y + "," + z + "}";
    }
}
