/*
 * Removes tree blocks from the world and replaces each with a FallingBlock entity that is pushed
 * in one shared horizontal direction. When an entity lands it is either placed back or turned into
 * item drops. animateFall drives an ordinary fall, and animateLaydown aims each block at a resting
 * spot computed from its height. Both spawn paths store the block's settings as entity metadata
 * and add the entity to activeFallingBlocks under a group UUID. A repeating per-group task then
 * sets each entity's velocity every tick and calls handleLanding when it lands, dies or passes 7
 * seconds. The task removes the group and cancels itself once its list is empty, and cleanup lands
 * every tracked entity at once and cancels all tasks.
 */
package com.brivitec.dev.timbr.animation;

import com.brivitec.dev.timbr.TreeDetector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Simple falling block animator for tree felling.
 * Blocks spawn at their exact location and fall in a shared direction.
 */
public final class FallingBlockAnimator {

    private final Plugin plugin;
    private final Random random = new Random();
    /**
     * Maps a group id to its live entities. The map is concurrent, but each list is a plain
     * ArrayList that the spawn methods add to and the tracking task prunes through its iterator.
     */
    private final ConcurrentHashMap<UUID, List<FallingBlock>> activeFallingBlocks = new ConcurrentHashMap<>();
    /**
     * Holds at most one repeating task per group. startTrackingTask checks this map so that a
     * group is never driven twice.
     */
    private final ConcurrentHashMap<UUID, BukkitRunnable> trackingTasks = new ConcurrentHashMap<>();

    public FallingBlockAnimator(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Animate blocks falling.
     */
    public void animateFall(AnimationContext ctx) {
        if (ctx.allBlocks.isEmpty()) return;

        // Sort blocks from bottom to top for layered fall
        List<Block> sortedBlocks = new ArrayList<>(ctx.allBlocks);
        // The sort is ascending by Y, so lower blocks are cleared and spawned before higher ones.
        // List.sort is stable, so blocks at the same Y keep their input order.
        sortedBlocks.sort((a, b) -> Integer.compare(a.getY(), b.getY()));

        // Calculate base direction for cohesion
        Vector baseDirection = ctx.fallDirection.clone();
        // The fall direction is flattened to the horizontal plane; a vertical or zero direction
        // normalizes to a near-zero or NaN vector, which the negated check below replaces with +X.
        baseDirection.setY(0).normalize();
        if (!(baseDirection.lengthSquared() >= 0.001)) {
            baseDirection = new Vector(1, 0, 0);
        }

        for (Block block : sortedBlocks) {
            Material type = block.getType();
            if (type.isAir())
                continue;

            // Capture leaf status and height BEFORE clearing
            boolean isLeaf = TreeDetector.isAnyLeaf(type);
            int heightLevel = ctx.getRelativeHeight(block);
            double heightFactor = ctx.getHeightFactor(block);

            // Calculate drag delay based on height
            int additionalTicks = 0;
            // The extra delay applies only to leaves and only when leafDragTicks is positive.
            // Example: leafDragTicks 10, heightFactor 0.5 and rand 0.6 give 1 + round(3.0) = 4. An
            // enabled leaf always gets at least one extra tick, and a log gets none.
            if (ctx.config.leafDragTicks > 0 && isLeaf) {
                double rand = random.nextDouble();
                additionalTicks = 1 + (int) Math.round(ctx.config.leafDragTicks * heightFactor * rand);
            }
            int totalDuration = ctx.baseDuration + additionalTicks;

            // Calculate drops BEFORE clearing
            Collection<ItemStack> drops = block.getDrops(ctx.tool);
            // The null check keeps the ArrayList copy in spawnFallingBlock from failing.
            if (drops == null) drops = Collections.emptyList();

            // Remove block immediately
            BlockData originalData = block.getBlockData();
            // The second argument applies physics, so neighbouring blocks are updated when this
            // block is cleared.
            block.setType(Material.AIR, true);

            // Create falling block with cohesive direction
            spawnFallingBlock(
                    block.getLocation(),
                    originalData,
                    type,
                    isLeaf,
                    drops,
                    baseDirection,
                    heightLevel,
                    totalDuration,
                    additionalTicks,
                    ctx.animationId);
        }

        // Start tracking task for all spawned blocks
        startTrackingTask(ctx.animationId);
    }

    /**
     * Lays the tree along the ground instead of dropping it in place. Each block is aimed at a
     * rest spot that is shifted horizontally by its height plus the slide distance and lowered by
     * its height. This mirrors the column turning onto its side, and each block is placed there if
     * the spot is still air on landing.
     */
    public void animateLaydown(AnimationContext ctx) {
        if (ctx.allBlocks.isEmpty())
            return;

        List<Block> sortedBlocks = new ArrayList<>(ctx.allBlocks);
        sortedBlocks.sort((a, b) -> Integer.compare(a.getY(), b.getY()));
        Vector baseDirection = ctx.fallDirection.clone();
        baseDirection.setY(0.0).normalize();
        // Negated so that the NaN of a zero direction also falls back to +X.
        if (!(baseDirection.lengthSquared() >= 0.001))
            baseDirection = new Vector(1.0, 0.0, 0.0);

        double laydownFallSpeed = ctx.config.laydown.fallSpeed;
        double laydownSlideDistance = ctx.config.laydown.slideDistance;
        boolean breakIntoGround = ctx.config.laydown.breakIntoGround;
        @SuppressWarnings("unused")
        Location restBase = ctx.baseBlock.getLocation().add(0.5, 0.0, 0.5);

        int tallestHeight = ctx.tallestHeight;
        // The tick count grows with tree height and shrinks with fall speed, and it is clamped to
        // the range 16..80. Example: tallestHeight 10 and fallSpeed 1.0 give round(35.0) = 35.
        int simulatedTicks = (int) Math.round((24.0 + tallestHeight * 1.1) / laydownFallSpeed);
        simulatedTicks = Math.max(16, Math.min(80, simulatedTicks));

        // A fresh UUID is used here, so these entities are tracked under a group that
        // ctx.animationId does not reach, and getActiveCount(ctx.animationId) does not count them.
        UUID laydownAnimId = UUID.randomUUID();

        for (Block block : sortedBlocks) {
            Material type = block.getType();
            if (type.isAir()) continue;

            boolean isLeaf = TreeDetector.isAnyLeaf(type);
            int heightLevel = ctx.getRelativeHeight(block);

            BlockData originalData = block.getBlockData();
            // Drops here are computed for the item in the player's main hand at the time of the
            // call. They are read before the block is cleared.
            Collection<ItemStack> drops = block.getDrops(ctx.player.getInventory().getItemInMainHand());

            block.setType(Material.AIR, true);

            spawnLaydownFallingBlock(
                    block.getLocation(),
                    originalData,
                    type,
                    isLeaf,
                    drops,
                    baseDirection,
                    heightLevel,
                    laydownSlideDistance,
                    breakIntoGround,
                    simulatedTicks,
                    laydownAnimId);
        }

        // Repeating task that drives the spawned blocks each tick
        startTrackingTask(laydownAnimId);
    }

    /**
     * Spawns a single falling block entity with metadata.
     */
    private void spawnFallingBlock(Location spawnLoc, BlockData blockData, Material type,
            boolean isLeaf, Collection<ItemStack> drops, Vector baseDirection,
            int heightLevel, int durationTicks, int dragDelay, UUID groupId) {
        // Without a world, the method returns without spawning an entity or dropping anything.
        World world = spawnLoc.getWorld();
        if (world == null)
            return;

        // Centred on the block: the entity's location is the middle of its base.
        FallingBlock fb = (FallingBlock) world.spawnEntity(spawnLoc.clone().add(0.5, 0, 0.5), EntityType.FALLING_BLOCK);
        fb.setBlockData(blockData);
        // Item dropping by the entity is turned off because its items come only from the stored
        // drop list in handleLanding. Non-persistent entities are not saved with the chunk.
        fb.setDropItem(false);
        fb.setInvulnerable(true);
        fb.setPersistent(false);

        // Store metadata for later
        fb.setMetadata("timbr_group_id", new FixedMetadataValue(plugin, groupId.toString()));
        // The drops are copied into a new list, and spawnDrops later reads that list back. Every
        // metadata value is read back with get(0), which is the first value stored under its key.
        fb.setMetadata("timbr_drops", new FixedMetadataValue(plugin, new ArrayList<>(drops)));
        fb.setMetadata("timbr_spawn_time", new FixedMetadataValue(plugin, System.currentTimeMillis()));
        fb.setMetadata("timbr_duration", new FixedMetadataValue(plugin, durationTicks));
        fb.setMetadata("timbr_delay", new FixedMetadataValue(plugin, dragDelay));
        fb.setMetadata("timbr_fall_direction", new FixedMetadataValue(plugin,
                new Vector(baseDirection.getX(), 0, baseDirection.getZ())));
        // The height factor is stored as either 1.0 for any block above the base or 0.0, so the
        // velocity formula in processFallingBlocks sees only these two levels.
        fb.setMetadata("timbr_height_factor", new FixedMetadataValue(plugin,
                heightLevel > 0 ? 1.0 : 0.0));
        fb.setMetadata("timbr_is_leaf", new FixedMetadataValue(plugin, isLeaf));
        fb.setMetadata("timbr_laydown", new FixedMetadataValue(plugin, false));
        fb.setMetadata("timbr_type", new FixedMetadataValue(plugin, type.name()));

        activeFallingBlocks.computeIfAbsent(groupId, k -> new ArrayList<>()).add(fb);
    }

    private void spawnLaydownFallingBlock(Location spawnLoc, BlockData blockData, Material type,
            boolean isLeaf, Collection<ItemStack> drops, Vector baseDirection,
            int heightLevel, double slideDistance, boolean breakIntoGround, 
            int durationTicks, UUID groupId) {
        World world = spawnLoc.getWorld();
        if (world == null)
            return;

        // Example: heightLevel 5, slideDistance 2 and direction +X give a rest spot 7 blocks along
        // X and 5 blocks down from the original block.
        Location restLoc = spawnLoc.clone().add(
                baseDirection.getX() * (heightLevel + slideDistance),
                -heightLevel,
                baseDirection.getZ() * (heightLevel + slideDistance));

        Block restBlock = restLoc.getBlock();
        // When breakIntoGround is set and the rest spot is solid, water or at or below the world's
        // minimum height, the block becomes item drops at its original spot and no entity is
        // spawned.
        if (breakIntoGround && (restBlock.getType().isSolid() || restBlock.getType() == Material.WATER
                || restBlock.getY() <= world.getMinHeight())) {
            for (ItemStack d : drops)
                if (d != null && d.getType() != Material.AIR)
                    world.dropItemNaturally(spawnLoc, d);
            return;
        }

        // An entity is spawned only when the rest spot is air. Any other block there, including a
        // solid one when breakIntoGround is off, turns the block into drops at its original spot.
        if (restBlock.getType().isAir()) {
        } else {
            for (ItemStack d : drops)
                if (d != null && d.getType() != Material.AIR)
                    world.dropItemNaturally(spawnLoc, d);
            return;
        }

        // Centred on the block: the entity's location is the middle of its base.
        FallingBlock fb = (FallingBlock) world.spawnEntity(spawnLoc.clone().add(0.5, 0, 0.5), EntityType.FALLING_BLOCK);
        fb.setBlockData(blockData);
        fb.setDropItem(false);
        fb.setInvulnerable(true);
        fb.setPersistent(false);

        fb.setMetadata("timbr_group_id", new FixedMetadataValue(plugin, groupId.toString()));
        fb.setMetadata("timbr_drops", new FixedMetadataValue(plugin, new ArrayList<>(drops)));
        fb.setMetadata("timbr_spawn_time", new FixedMetadataValue(plugin, System.currentTimeMillis()));
        fb.setMetadata("timbr_duration", new FixedMetadataValue(plugin, durationTicks));
        fb.setMetadata("timbr_fall_direction", new FixedMetadataValue(plugin,
                new Vector(baseDirection.getX(), 0, baseDirection.getZ())));
        fb.setMetadata("timbr_height_factor", new FixedMetadataValue(plugin, 1.0));
        fb.setMetadata("timbr_is_leaf", new FixedMetadataValue(plugin, isLeaf));
        fb.setMetadata("timbr_laydown", new FixedMetadataValue(plugin, true));
        // handleLanding reads these coordinates back to put the block exactly at its rest spot,
        // whatever position the entity physically reached.
        fb.setMetadata("timbr_rest_x", new FixedMetadataValue(plugin, restLoc.getX()));
        fb.setMetadata("timbr_rest_y", new FixedMetadataValue(plugin, restLoc.getY()));
        fb.setMetadata("timbr_rest_z", new FixedMetadataValue(plugin, restLoc.getZ()));
        fb.setMetadata("timbr_slide_distance", new FixedMetadataValue(plugin, slideDistance));
        fb.setMetadata("timbr_relative_height", new FixedMetadataValue(plugin, heightLevel));
        fb.setMetadata("timbr_type", new FixedMetadataValue(plugin, type.name()));

        activeFallingBlocks.computeIfAbsent(groupId, k -> new ArrayList<>()).add(fb);
    }

    /**
     * Starts the repeating task that tracks and sets velocities for falling blocks.
     */
    private void startTrackingTask(UUID groupId) {
        if (trackingTasks.containsKey(groupId)) {
            // Already tracking
            return;
        }

        // The task ends itself once its group has no list or an empty list, removing its own entry
        // from trackingTasks first.
        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {
                List<FallingBlock> blocks = activeFallingBlocks.get(groupId);
                if (blocks == null || blocks.isEmpty()) {
                    trackingTasks.remove(groupId);
                    cancel();
                    return;
                }

                processFallingBlocks(blocks, groupId);
            }
        };

        // The task starts one tick after scheduling and runs every tick on the main server thread.
        task.runTaskTimer(plugin, 1L, 1L); // Run every tick
        trackingTasks.put(groupId, task);
    }

    /**
     * Processes all active falling blocks: sets velocity and checks for landing.
     */
    private void processFallingBlocks(List<FallingBlock> blocks, UUID groupId) {
        // Elapsed time and the timeout use wall-clock milliseconds rather than ticks, so server
        // lag changes how many ticks a block is driven for.
        long now = System.currentTimeMillis();
        Iterator<FallingBlock> iter = blocks.iterator();

        while (iter.hasNext()) {
            FallingBlock fb = iter.next();

            if (!fb.isValid() || fb.isDead()) {
                // It landed in its own tick and has already turned into its block where it
                // stopped: that block is taken back and the landing handled as usual.
                Block placed = fb.getLocation().getBlock();
                // The placed block is cleared only if it matches the entity's material, so that an
                // unrelated block at that spot is left alone.
                if (placed.getType() == fb.getBlockData().getMaterial()) placed.setType(Material.AIR);
                handleLanding(fb);
                iter.remove();
                continue;
            }

            // Get metadata
            long spawnTime = getLongMetadata(fb, "timbr_spawn_time", now);
            boolean isLeaf = getBooleanMetadata(fb, "timbr_is_leaf", false);
            boolean isLaydown = getBooleanMetadata(fb, "timbr_laydown", false);
            double heightFactor = getDoubleMetadata(fb, "timbr_height_factor", 0.0);
            Vector storedDir = getVectorMetadata(fb, "timbr_fall_direction");

            if (storedDir != null) {
                // Progress ramps from 0 to 1 over two seconds. Example: 1000 ms gives 0.5.
                double elapsed = (now - spawnTime) / 2000.0;
                double progress = Math.min(1.0, elapsed);
                Vector dir = new Vector(storedDir.getX(), 0, storedDir.getZ()).normalize();

                if (isLaydown) {
                    // Laydown reaches full strength after about 1667 ms, because 1.2 × 0.833 = 1.
                    // Example: at 1000 ms the factor is 0.6, so a log moves 0.06 horizontally and
                    // -0.03 vertically per tick.
                    double laydownProgress = Math.min(1.0, progress * 1.2);
                    double speed = isLeaf ? 0.15 : 0.10;
                    dir.multiply(speed * laydownProgress);
                    dir.setY(-0.05 * laydownProgress);
                } else {
                    // For an ordinary fall, a log above the base gets 0.18 horizontal speed and a
                    // leaf gets 0.12. The downward speed grows from -0.15 to -0.20 over two
                    // seconds; at 1000 ms it is -0.175.
                    double baseSpeed = isLeaf ? 0.08 + (heightFactor * 0.04) : 0.12 + (heightFactor * 0.06);
                    dir.multiply(baseSpeed);
                    double gravity = -0.15 - (progress * 0.05);
                    dir.setY(gravity);
                }

                // The velocity is replaced every tick, so the speeds set here decide the motion
                // rather than any velocity the entity built up before.
                fb.setVelocity(dir);
            }

            // Check for landing or timeout
            if (now - spawnTime > 7000 || !fb.isValid() || fb.isDead() || fb.isOnGround()) {
                handleLanding(fb);
                iter.remove();
            }
        }

        // When the list empties here, the group is dropped and its task cancelled in the same
        // tick, without waiting for the task's own empty check.
        if (blocks.isEmpty()) {
            activeFallingBlocks.remove(groupId);
            BukkitRunnable task = trackingTasks.remove(groupId);
            if (task != null) task.cancel();
        }
    }

    /**
     * Handles a falling block landing: restore block or drop items.
     */
    @SuppressWarnings("deprecation")
    private void handleLanding(FallingBlock fb) {
        Location loc = fb.getLocation();
        // A laydown block is placed at its stored rest spot when that spot is air and otherwise
        // becomes drops there. An ordinary falling block always becomes drops where it is.
        boolean isLaydown = getBooleanMetadata(fb, "timbr_laydown", false);

        if (isLaydown) {
            // When a rest coordinate is missing, the entity's current coordinate is used instead.
            double restX = getDoubleMetadata(fb, "timbr_rest_x", loc.getX());
            double restY = getDoubleMetadata(fb, "timbr_rest_y", loc.getY());
            double restZ = getDoubleMetadata(fb, "timbr_rest_z", loc.getZ());

            Location restLoc = new Location(loc.getWorld(), restX, restY, restZ);
            Block blockAtRest = restLoc.getBlock();

            if (blockAtRest.getType().isAir()) {
                // The block is placed with physics applied, using the data the entity was
                // carrying.
                blockAtRest.setBlockData(fb.getBlockData(), true);
            } else {
                spawnDrops(fb, restLoc);
            }
        } else {
            spawnDrops(fb, loc);
        }

        // Play particles and sounds
        String typeName = getStringMetadata(fb, "timbr_type", "");
        // Effects play only when the stored type name resolves to a Material. The entity is
        // removed in every case.
        Material mat = Material.getMaterial(typeName);
        if (mat != null) {
            playLandingEffects(fb, loc, mat);
        }

        fb.remove();
    }

    /**
     * Spawns drops at the specified location.
     */
    @SuppressWarnings("deprecation")
    private void spawnDrops(Entity fb, Location loc) {
        // Only ItemStack entries that are not air are dropped, and any other object in the stored
        // list is ignored.
        if (fb.hasMetadata("timbr_drops")) {
            Object dropsObj = fb.getMetadata("timbr_drops").get(0).value();
            if (dropsObj instanceof List<?> drops) {
                for (Object obj : drops) {
                    if (obj instanceof ItemStack drop && drop.getType() != Material.AIR) {
                        loc.getWorld().dropItemNaturally(loc, drop);
                    }
                }
            }
        }
    }

    /**
     * Plays landing effects (particles and sounds).
     */
    private void playLandingEffects(FallingBlock fb, Location landLoc, Material mat) {
        // Leaves get fewer particles and a higher-pitched grass sound. Logs get more particles, a
        // lower wood-break sound and an extra wood-fall sound.
        boolean isLeaf = TreeDetector.isAnyLeaf(mat);

        // Particle effect
        landLoc.getWorld().spawnParticle(
                Particle.BLOCK_DUST,
                landLoc,
                isLeaf ? 4 : 7,
                0.18, 0.13, 0.18, 0.08,
                mat.createBlockData());

        // Sound effect
        landLoc.getWorld().playSound(
                landLoc,
                isLeaf ? Sound.BLOCK_GRASS_BREAK : Sound.BLOCK_WOOD_BREAK,
                0.5f,
                isLeaf ? 1.15f : 0.82f);

        if (!isLeaf) {
            landLoc.getWorld().playSound(landLoc, Sound.BLOCK_WOOD_FALL, 0.42f, 0.72f);
        }
    }

    /**
     * Returns the number of active falling blocks for a given animation.
     */
    public int getActiveCount(UUID groupId) {
        // For an unknown or finished group this returns 0, because that group's list has already
        // been removed.
        List<FallingBlock> blocks = activeFallingBlocks.get(groupId);
        return blocks != null ? blocks.size() : 0;
    }

    /**
     * Cleans up all active falling blocks, landing each at once so that its items are not lost.
     */
    public void cleanup() {
        // Each valid entity is landed at once, which means it is placed back or dropped as its
        // metadata says. Entities that are no longer valid are skipped. The tasks are cancelled
        // only after every group has been landed.
        for (List<FallingBlock> blocks : activeFallingBlocks.values()) {
            for (FallingBlock fb : blocks) {
                if (fb.isValid())
                    handleLanding(fb);
            }
        }
        activeFallingBlocks.clear();

        for (BukkitRunnable task : trackingTasks.values()) {
            task.cancel();
        }
        trackingTasks.clear();
    }

    // Helper methods for metadata access
    private String getStringMetadata(Entity e, String key, String defaultValue) {
        return e.hasMetadata(key) ? e.getMetadata(key).get(0).asString() : defaultValue;
    }

    private long getLongMetadata(Entity e, String key, long defaultValue) {
        return e.hasMetadata(key) ? e.getMetadata(key).get(0).asLong() : defaultValue;
    }

    /**
     * A value that is not a Number gives the default instead of a cast error.
     */
    private double getDoubleMetadata(Entity e, String key, double defaultValue) {
        if (!e.hasMetadata(key))
            return defaultValue;
        Object v = e.getMetadata(key).get(0).value();
        return v instanceof Number ? ((Number) v).doubleValue() : defaultValue;
    }

    private boolean getBooleanMetadata(Entity e, String key, boolean defaultValue) {
        return e.hasMetadata(key) ? e.getMetadata(key).get(0).asBoolean() : defaultValue;
    }

    /**
     * This returns null when the key is missing or holds something other than a Vector, and
     * processFallingBlocks then leaves that entity's velocity alone.
     */
    private Vector getVectorMetadata(Entity e, String key) {
        if (!e.hasMetadata(key))
            return null;
        Object v = e.getMetadata(key).get(0).value();
        if (v instanceof Vector)
            return (Vector) v;
        return null;
    }
}
