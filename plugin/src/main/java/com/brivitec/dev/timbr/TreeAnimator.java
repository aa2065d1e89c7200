/*
 * Turns a felled tree's blocks into moving entities that topple around the stump, then drops their
 * items or puts the blocks back where they come to rest. animateFall and animateLaydown read
 * config and sort the blocks bottom-up. They pick one horizontal fall direction and a rotation
 * axis, then set each remaining block to air and replace it with a BlockDisplay or, when displays
 * are off, a FallingBlock (or, in laydown mode, resolve it at once). Each spawned entity carries
 * its whole animation state as plugin metadata, so the tick tracker needs no other bookkeeping. A
 * single repeating task advances every tracked entity each tick, checks for ground and hands
 * finished entities to the landing handlers, then cancels itself once both active sets are empty.
 */
package com.brivitec.dev.timbr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Animates felled trees using BlockDisplay entities, or FallingBlock entities as a fallback.
 */
public final class TreeAnimator {

    /**
     * Ninety degrees in radians; the laydown tilt and the quarter-cosine ease curve both use it.
     */
    private static final double HALF_PI = Math.PI / 2.0;
    /**
     * Displays keep their block at normal size throughout; only translation and rotation change.
     */
    private static final float FULL_BLOCK_SCALE = 1.0f;

    private final Plugin plugin;
    /**
     * One shared source for random fall directions, sway phases, leaf delays and particle chances.
     */
    private final Random random = new Random();
    /**
     * Entities still animating: the spawn methods add to these and the tracker removes them.
     * Iteration must hold the set's own lock, as Collections.synchronizedSet requires, which
     * cleanup, processBlockDisplays and processFallingBlocks do.
     */
    private final Set<BlockDisplay> activeBlockDisplays = Collections.synchronizedSet(new HashSet<>());
    private final Set<FallingBlock> activeFallingBlocks = Collections.synchronizedSet(new HashSet<>());
    /**
     * Group ids of animations whose impact shockwave has already played, so each tree gets one;
     * emptied when the tracker stops itself or on cleanup.
     */
    private final Set<UUID> impactedAnimations = Collections.synchronizedSet(new HashSet<>());

    /**
     * The one tick tracker, null while nothing is animating; startTrackingTask sets it and the
     * task clears it again when it stops itself.
     */
    private BukkitRunnable trackingTask = null;
    /**
     * Upper bound on displays plus falling blocks across all running animations; in animateFall,
     * blocks beyond it are broken in place instead of animated.
     */
    private static final int MAX_TOTAL_ENTITIES = 1200;

    public TreeAnimator(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Removes every tracked entity that is still valid, forgets all group ids and stops the
     * tracker. Entities removed here never reach a landing handler, so their stored drops are not
     * spawned.
     */
    public void cleanup() {
        synchronized (activeBlockDisplays) {
            for (BlockDisplay bd : activeBlockDisplays) {
                if (bd.isValid()) bd.remove();
            }
            activeBlockDisplays.clear();
        }

        synchronized (activeFallingBlocks) {
            for (FallingBlock fb : activeFallingBlocks) {
                if (fb.isValid()) fb.remove();
            }
            activeFallingBlocks.clear();
        }

        impactedAnimations.clear();

        if (trackingTask != null) {
            trackingTask.cancel();
            trackingTask = null;
        }
    }

    /**
     * Fells the tree by tilting every block about the base up to the configured angle. Nothing
     * happens when logs is empty; leaves may be empty. The tool decides each block's drops and is
     * also used for the natural break once the entity cap is reached.
     */
    public void animateFall(Player player, Block baseBlock, Set<Block> logs, Set<Block> leaves, ItemStack tool) {
        if (logs.isEmpty()) return;

        // Speed is floored at 0.15 because durations are divided by it; a value of 2 halves every
        // duration, while 0 or a negative value acts as 0.15.
        double speedFactor = Math.max(0.15D, plugin.getConfig().getDouble("animation.fall-speed", 1.0D));
        double maxTiltDegrees = plugin.getConfig().getDouble("animation.max-tilt-degrees", 96.0D);
        // The configured tilt is clamped to 75..115 degrees before conversion: 130 becomes 115, 60
        // becomes 75, and the default 96 lets the crown dip slightly past horizontal.
        double maxTiltRadians = Math.toRadians(Math.max(75.0D, Math.min(115.0D, maxTiltDegrees)));
        boolean windSway = plugin.getConfig().getBoolean("animation.wind-sway", true);
        double windStrength = Math.max(0.0D, plugin.getConfig().getDouble("animation.wind-sway-strength", 0.065D));

        List<Block> allBlocks = new ArrayList<>();
        allBlocks.addAll(logs);
        allBlocks.addAll(leaves);
        // Sorting by Y makes block indices, which later space out landing sounds, run from bottom
        // to top.
        allBlocks.sort(Comparator.comparingInt(Block::getY));

        // Resolve one stable fall direction for the entire tree.
        Vector fallDirection = resolveFallDirection(player, baseBlock, allBlocks);
        // The axis is up crossed with the fall direction, (z, 0, -x), so a positive rotation about
        // it tips the top toward the fall direction. For direction (1,0,0) the axis is (0,0,-1),
        // and turning (0,1,0) ninety degrees about it gives (1,0,0).
        Vector rotationAxis = new Vector(fallDirection.getZ(), 0.0D, -fallDirection.getX());
        if (rotationAxis.lengthSquared() < 0.001D) {
            rotationAxis = new Vector(0.0D, 0.0D, -1.0D);
        } else {
            rotationAxis.normalize();
        }

        // The pivot is the centre of the stump's bottom face, so the whole tree hinges at ground
        // level.
        Location pivotLoc = baseBlock.getLocation().add(0.5D, 0.0D, 0.5D);
        int tallestHeight = findTallestHeight(baseBlock, allBlocks);
        // One base duration for the whole tree keeps all blocks on the same rotation schedule;
        // leaves only add their own delay on top.
        int baseDuration = calculateFallDuration(tallestHeight, allBlocks.size(), speedFactor);
        // The id ties this tree's entities together so its impact shockwave plays once.
        UUID animationId = UUID.randomUUID();

        playStartEffects(pivotLoc.clone(), baseBlock.getType(), allBlocks.size(), baseDuration);

        int index = 0;
        for (Block b : allBlocks) {
            Material type = b.getType();
            // Blocks that turned to air since detection are skipped and take no index.
            if (type.isAir()) continue;

            boolean leaf = TreeDetector.isAnyLeaf(type);
            int relativeHeight = Math.max(0, b.getY() - baseBlock.getY());
            // Height fraction: 0 at the base, 1 at the tallest block. A block 4 above the base in
            // a tree 8 high gets 0.5.
            double heightFactor = tallestHeight <= 0 ? 0.0D : Math.min(1.0D, (double) relativeHeight / (double) tallestHeight);

            // Leaves lag behind the trunk by a few ticks.
            int delayTicks = calculateBlockDelay(leaf, heightFactor);
            // The delay is added to the duration so a delayed leaf still completes its full tilt;
            // the tracker subtracts it again when computing progress.
            int duration = baseDuration + delayTicks;

            // The count includes entities spawned earlier in this same loop, so one very large
            // tree can reach the cap part way through.
            if (activeBlockDisplays.size() + activeFallingBlocks.size() >= MAX_TOTAL_ENTITIES) {
                b.breakNaturally(tool);
                continue;
            }

            // Drops and block data are read before the block is set to air, because afterwards the
            // block would report air and yield neither. These stored drops are what the landing
            // handlers spawn later.
            Collection<ItemStack> drops = b.getDrops(tool);
            if (drops == null) drops = Collections.emptyList();

            BlockData blockData = b.getBlockData();
            // Physics is applied so neighbouring blocks react to the removal.
            b.setType(Material.AIR, true);

            // The entity spawns at the block's minimum corner, where its block sat, and
            // offsetPivot is the vector from the pivot to that corner.
            Location spawnLoc = b.getLocation();
            Vector3f offsetPivot = new Vector3f(
                    (float) (spawnLoc.getX() - pivotLoc.getX()),
                    (float) (spawnLoc.getY() - pivotLoc.getY()),
                    (float) (spawnLoc.getZ() - pivotLoc.getZ())
            );

            // Each block gets its own random phase so neighbours don't sway in lockstep.
            float swayPhase = (float) (random.nextDouble() * Math.PI * 2.0D);
            float swayStrength = 0.0F;
            if (windSway) {
                double leafMultiplier = leaf ? 1.45D : 0.35D;
                // Leaves sway about four times as much as logs, and higher blocks sway more. With
                // the default 0.065, a top leaf gets 0.065 × 1.45 × 1.35 ≈ 0.127 radians and a
                // base log 0.065 × 0.35 × 0.35 ≈ 0.008.
                swayStrength = (float) (windStrength * leafMultiplier * (0.35D + heightFactor));
            }

            if (useBlockDisplays()) {
                spawnBlockDisplay(
                        b, spawnLoc, blockData, offsetPivot, pivotLoc, animationId,
                        type, index++, allBlocks.size(), duration, delayTicks,
                        maxTiltRadians, heightFactor, swayPhase, swayStrength,
                        fallDirection, rotationAxis, drops
                );
            } else {
                spawnFallingBlock(
                        b, spawnLoc, blockData, animationId, type, index++,
                        allBlocks.size(), duration, leaf, drops, fallDirection, heightFactor
                );
            }
        }

        // Started after spawning so the tracker finds the entities on its first run; the call does
        // nothing if a tracker is already running.
        startTrackingTask();
    }


    /**
     * Lays the tree down on its side, then places or breaks the fallen blocks
     * depending on config.
     */
    public void animateLaydown(Player player, Block baseBlock, Set<Block> logs, Set<Block> leaves) {
        // Drops come from the player's main-hand item rather than a tool argument, and no entity
        // cap applies here; nothing happens when logs is empty.
        if (logs.isEmpty()) return;

        boolean useBD = useBlockDisplays();
        double fallSpeed = Math.max(0.15D, plugin.getConfig().getDouble("animation.laydown.fall-speed", 1.0D));
        double slideDistance = Math.max(0.0D, plugin.getConfig().getDouble("animation.laydown.slide-distance", 1.5D));
        boolean breakIntoGround = plugin.getConfig().getBoolean("animation.laydown.break-into-ground", true);
        boolean windSway = plugin.getConfig().getBoolean("animation.wind-sway", true);
        double windStrength = Math.max(0.0D, plugin.getConfig().getDouble("animation.wind-sway-strength", 0.065D));

        List<Block> allBlocks = new ArrayList<>();
        allBlocks.addAll(logs);
        allBlocks.addAll(leaves);
        allBlocks.sort(Comparator.comparingInt(Block::getY));

        Vector fallDirection = resolveFallDirection(player, baseBlock, allBlocks);
        // A zero or vertical direction is replaced with +X before normalizing, because normalizing
        // its flattened zero vector would give NaN.
        if (fallDirection.clone().setY(0.0D).lengthSquared() < 0.001D) fallDirection = new Vector(1.0D, 0.0D, 0.0D);
        fallDirection.setY(0.0D).normalize();
        Vector rotationAxis = new Vector(fallDirection.getZ(), 0.0D, -fallDirection.getX());
        if (rotationAxis.lengthSquared() < 0.001D) {
            rotationAxis = new Vector(0.0D, 0.0D, -1.0D);
        } else {
            rotationAxis.normalize();
        }

        // Unlike animateFall, the pivot is the centre of the base block and the offsets below use
        // block centres, so blocks turn about the stump's mid-height.
        Location pivotLoc = baseBlock.getLocation().add(0.5D, 0.5D, 0.5D);
        int tallestHeight = findTallestHeight(baseBlock, allBlocks);
        // A tree whose top is 10 above the base falls at speed 1 in round(24 + 11) = 35 ticks. The
        // clamp to 16..80 also keeps the tracker's progress division away from zero.
        int duration = (int) Math.round((24.0D + (tallestHeight * 1.1D)) / fallSpeed);
        duration = Math.max(16, Math.min(80, duration));
        UUID animationId = UUID.randomUUID();

        playStartEffects(pivotLoc.clone(), baseBlock.getType(), allBlocks.size(), duration);

        // Exactly a quarter turn, so every block ends lying flat instead of at the configurable
        // tilt that animateFall uses.
        double maxTilt = HALF_PI;
        int index = 0;
        for (Block b : allBlocks) {
            Material type = b.getType();
            if (type.isAir()) continue;

            boolean leaf = TreeDetector.isAnyLeaf(type);
            int relativeHeight = Math.max(0, b.getY() - baseBlock.getY());
            BlockData blockData = b.getBlockData();
            // Drops are evaluated against whatever is in the main hand at this moment, and before
            // the block becomes air.
            Collection<ItemStack> drops = b.getDrops(player.getInventory().getItemInMainHand());
            b.setType(Material.AIR, true);

            Location spawnLoc = b.getLocation();
            Vector3f offsetPivot = new Vector3f(
                    (float) (spawnLoc.getX() + 0.5D - pivotLoc.getX()),
                    (float) (spawnLoc.getY() + 0.5D - pivotLoc.getY()),
                    (float) (spawnLoc.getZ() + 0.5D - pivotLoc.getZ())
            );

            float swayPhase = (float) (random.nextDouble() * Math.PI * 2.0D);
            // Laydown sway uses only the leaf/log factor, without animateFall's height scaling.
            float swayStrength = windSway ? (float) (windStrength * (leaf ? 1.45D : 0.35D)) : 0.0F;

            if (useBD) {
                spawnLaydownDisplay(b, spawnLoc, blockData, offsetPivot, pivotLoc, animationId, type,
                        index++, allBlocks.size(), duration, maxTilt, leaf, heightFactor(allBlocks, b, baseBlock, tallestHeight), swayPhase, swayStrength,
                        fallDirection, rotationAxis, drops, slideDistance, breakIntoGround);
            } else {
                // Without displays, each block is resolved at once instead of animated, so the
                // tracker has nothing of it to follow.
                spawnFallingBlockLaydown(spawnLoc, blockData, type, leaf, drops, fallDirection, relativeHeight, slideDistance, breakIntoGround);
            }
        }

        // In fallback mode nothing is added to the active sets here, so an otherwise idle tracker
        // stops on its first run.
        startTrackingTask();
    }

    /**
     * Returns the block's height above the base as a fraction of the tallest height, capped at 1;
     * blocks below the base count as 0.
     */
    private double heightFactor(List<Block> allBlocks, Block b, Block baseBlock, int tallestHeight) {
        int relativeHeight = Math.max(0, b.getY() - baseBlock.getY());
        return tallestHeight <= 0 ? 0.0D : Math.min(1.0D, (double) relativeHeight / (double) tallestHeight);
    }

    /**
     * Spawns one display showing the removed block in its original pose and records, as metadata,
     * everything processLaydownDisplay needs. The timbr_laydown flag routes it there instead of to
     * the fall logic. The drops list is copied, so later changes to the caller's collection don't
     * reach it.
     */
    private void spawnLaydownDisplay(Block b, Location spawnLoc, BlockData blockData, Vector3f offsetPivot,
            Location pivotLoc, UUID animationId, Material type, int index, int totalBlocks,
            int duration, double maxTilt, boolean leaf, double heightFactor, float swayPhase,
            float swayStrength, Vector fallDirection, Vector rotationAxis,
            Collection<ItemStack> drops, double slideDistance, boolean breakIntoGround) {
        // Settings applied inside the spawn consumer take effect before the entity is added to the
        // world, so it never appears with default settings.
        BlockDisplay bd = spawnLoc.getWorld().spawn(spawnLoc, BlockDisplay.class, entity -> {
            entity.setBlock(blockData);
            entity.setShadowRadius(0.0F);
            entity.setShadowStrength(0.0F);
            // Non-persistent, so displays are not saved with the chunk. Interpolation over a few
            // ticks smooths each per-tick transformation change on clients.
            entity.setPersistent(false);
            entity.setInvulnerable(true);
            entity.setSilent(true);
            entity.setInterpolationDelay(0);
            entity.setInterpolationDuration(getInterpolationTicks());
            entity.setTransformation(identityTransformation());
        });

        bd.setMetadata("timbr_laydown", new FixedMetadataValue(plugin, true));
        bd.setMetadata("timbr_group_id", new FixedMetadataValue(plugin, animationId.toString()));
        bd.setMetadata("timbr_type", new FixedMetadataValue(plugin, type.name()));
        bd.setMetadata("timbr_is_leaf", new FixedMetadataValue(plugin, leaf));
        bd.setMetadata("timbr_offset_pivot", new FixedMetadataValue(plugin, offsetPivot));
        bd.setMetadata("timbr_pivot", new FixedMetadataValue(plugin, pivotLoc.clone()));
        // Axis and direction are stored as JOML vectors because the tracker builds quaternions
        // from them.
        bd.setMetadata("timbr_axis", new FixedMetadataValue(plugin, new Vector3f((float) rotationAxis.getX(), (float) rotationAxis.getY(), (float) rotationAxis.getZ())));
        bd.setMetadata("timbr_fall_direction", new FixedMetadataValue(plugin, new Vector3f((float) fallDirection.getX(), 0.0F, (float) fallDirection.getZ())));
        bd.setMetadata("timbr_max_tilt", new FixedMetadataValue(plugin, maxTilt));
        bd.setMetadata("timbr_duration", new FixedMetadataValue(plugin, duration));
        bd.setMetadata("timbr_ticks", new FixedMetadataValue(plugin, 0));
        bd.setMetadata("timbr_height_factor", new FixedMetadataValue(plugin, heightFactor));
        bd.setMetadata("timbr_sway_phase", new FixedMetadataValue(plugin, swayPhase));
        bd.setMetadata("timbr_sway_strength", new FixedMetadataValue(plugin, swayStrength));
        bd.setMetadata("timbr_slide", new FixedMetadataValue(plugin, slideDistance));
        bd.setMetadata("timbr_break_ground", new FixedMetadataValue(plugin, breakIntoGround));
        bd.setMetadata("timbr_drops", new FixedMetadataValue(plugin, new ArrayList<>(drops)));

        activeBlockDisplays.add(bd);
    }

    /**
     * Laydown fallback without displays: finds the block's resting spot and resolves it at once.
     * That spot lies forward along the fall direction by the block's height plus the slide
     * distance, and down by the same height. A block 4 above the base with slide 1.5 and direction
     * (1,0,0) rests 5.5 blocks along +X and 4 lower.
     */
    private void spawnFallingBlockLaydown(Location spawnLoc, BlockData blockData, Material type, boolean leaf,
            Collection<ItemStack> drops, Vector fallDirection, int relativeHeight, double slideDistance, boolean breakIntoGround) {
        World world = spawnLoc.getWorld();
        Location rest = spawnLoc.clone().add(fallDirection.getX() * (relativeHeight + slideDistance), -relativeHeight, fallDirection.getZ() * (relativeHeight + slideDistance));
        Block restBlock = rest.getBlock();

        // Without display entities the block is placed at its resting spot directly,
        // or dropped as items when that spot is blocked or breaking is enabled.
        if (breakIntoGround && (restBlock.getType().isSolid() || restBlock.getY() <= world.getMinHeight())) {
            for (ItemStack drop : drops) {
                if (drop != null && drop.getType() != Material.AIR) world.dropItemNaturally(spawnLoc, drop);
            }
            return;
        }

        // Only an air cell accepts the block. Water, plants and other non-air cells turn it into
        // item drops, as does a solid cell when breaking into the ground is off.
        if (restBlock.getType().isAir()) {
            restBlock.setBlockData(blockData, true);
        } else {
            for (ItemStack drop : drops) {
                if (drop != null && drop.getType() != Material.AIR) world.dropItemNaturally(spawnLoc, drop);
            }
        }
    }
    /**
     * The plugin passed to the constructor must be a TreeCapitator, or this cast throws
     * ClassCastException.
     */
    private boolean useBlockDisplays() {
        return ((TreeCapitator) plugin).useBlockDisplays();
    }

    /**
     * Spawns one fall-mode display and stores its animation state as metadata for
     * processBlockDisplays. The wall-clock spawn time feeds the 7-second timeout. Block index and
     * total set the spacing of landing sounds and the size of the shockwave.
     */
    private void spawnBlockDisplay(Block b, Location spawnLoc, BlockData blockData, Vector3f offsetPivot,
                                   Location pivotLoc, UUID animationId, Material type, int index, int totalBlocks,
                                   int duration, int delayTicks, double maxTiltRadians, double heightFactor,
                                   float swayPhase, float swayStrength, Vector fallDirection,
                                   Vector rotationAxis, Collection<ItemStack> drops) {
        BlockDisplay bd = spawnLoc.getWorld().spawn(spawnLoc, BlockDisplay.class, entity -> {
            entity.setBlock(blockData);
            entity.setShadowRadius(0.0F);
            entity.setShadowStrength(0.0F);
            entity.setPersistent(false);
            entity.setInvulnerable(true);
            entity.setSilent(true);
            entity.setInterpolationDelay(0);
            entity.setInterpolationDuration(getInterpolationTicks());
            entity.setTransformation(identityTransformation());
        });

        bd.setMetadata("timbr_falling", new FixedMetadataValue(plugin, true));
        bd.setMetadata("timbr_group_id", new FixedMetadataValue(plugin, animationId.toString()));
        bd.setMetadata("timbr_block_index", new FixedMetadataValue(plugin, index));
        bd.setMetadata("timbr_total_blocks", new FixedMetadataValue(plugin, totalBlocks));
        bd.setMetadata("timbr_type", new FixedMetadataValue(plugin, type.name()));
        bd.setMetadata("timbr_spawn_time", new FixedMetadataValue(plugin, System.currentTimeMillis()));
        bd.setMetadata("timbr_drops", new FixedMetadataValue(plugin, new ArrayList<>(drops)));
        bd.setMetadata("timbr_offset_pivot", new FixedMetadataValue(plugin, offsetPivot));
        bd.setMetadata("timbr_pivot", new FixedMetadataValue(plugin, pivotLoc.clone()));
        bd.setMetadata("timbr_axis", new FixedMetadataValue(plugin, new Vector3f((float) rotationAxis.getX(), (float) rotationAxis.getY(), (float) rotationAxis.getZ())));
        bd.setMetadata("timbr_fall_direction", new FixedMetadataValue(plugin, new Vector3f((float) fallDirection.getX(), 0.0F, (float) fallDirection.getZ())));
        bd.setMetadata("timbr_duration", new FixedMetadataValue(plugin, duration));
        bd.setMetadata("timbr_delay", new FixedMetadataValue(plugin, delayTicks));
        bd.setMetadata("timbr_ticks", new FixedMetadataValue(plugin, 0));
        bd.setMetadata("timbr_max_tilt", new FixedMetadataValue(plugin, maxTiltRadians));
        bd.setMetadata("timbr_height_factor", new FixedMetadataValue(plugin, heightFactor));
        bd.setMetadata("timbr_sway_phase", new FixedMetadataValue(plugin, swayPhase));
        bd.setMetadata("timbr_sway_strength", new FixedMetadataValue(plugin, swayStrength));

        activeBlockDisplays.add(bd);
    }

    /**
     * Fall-mode fallback: a real falling block whose motion the tracker steers by setting its
     * velocity each tick. It drops no item itself, so the stored drops are the only items it
     * yields. Its direction is stored as a Bukkit Vector, which getVectorMetadata converts.
     */
    private void spawnFallingBlock(Block b, Location spawnLoc, BlockData blockData, UUID animationId,
                                   Material type, int index, int totalBlocks, int duration, boolean leaf,
                                   Collection<ItemStack> drops, Vector fallDirection, double heightFactor) {
        // Centred on the block: the entity's location is the middle of its base.
        FallingBlock fb = (FallingBlock) spawnLoc.getWorld().spawnEntity(spawnLoc.clone().add(0.5D, 0.0D, 0.5D), EntityType.FALLING_BLOCK);
        fb.setBlockData(blockData);
        fb.setDropItem(false);
        fb.setInvulnerable(true);
        fb.setPersistent(false);
        fb.setMetadata("timbr_group_id", new FixedMetadataValue(plugin, animationId.toString()));
        fb.setMetadata("timbr_drops", new FixedMetadataValue(plugin, new ArrayList<>(drops)));
        fb.setMetadata("timbr_spawn_time", new FixedMetadataValue(plugin, System.currentTimeMillis()));
        fb.setMetadata("timbr_duration", new FixedMetadataValue(plugin, duration));
        fb.setMetadata("timbr_fall_direction", new FixedMetadataValue(plugin, new Vector(fallDirection.getX(), 0.0D, fallDirection.getZ())));
        fb.setMetadata("timbr_height_factor", new FixedMetadataValue(plugin, heightFactor));
        fb.setMetadata("timbr_is_leaf", new FixedMetadataValue(plugin, leaf));
        fb.setMetadata("timbr_type", new FixedMetadataValue(plugin, type.name()));

        activeFallingBlocks.add(fb);
    }

    /**
     * At most one tracker runs, shared by all animations in progress.
     */
    private void startTrackingTask() {
        if (trackingTask != null) return;

        trackingTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Once both sets are empty the task stops itself and clears the impact ids, so the
                // next animation starts a fresh tracker.
                boolean hasActive = !activeBlockDisplays.isEmpty() || !activeFallingBlocks.isEmpty();

                if (!hasActive) {
                    impactedAnimations.clear();
                    this.cancel();
                    trackingTask = null;
                    return;
                }

                processBlockDisplays();
                processFallingBlocks();
            }
        };

        // Runs every tick, starting one tick from now.
        trackingTask.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Advances each fall-mode display by one tick and sends laydown displays to
     * processLaydownDisplay. Config is read once per tick rather than per entity, and density is
     * clamped to 0..1.
     */
    private void processBlockDisplays() {
        boolean showLeafParticles = plugin.getConfig().getBoolean("animation.leaf-particles", true);
        boolean showTrunkDust = plugin.getConfig().getBoolean("animation.trunk-dust-trails", true);
        boolean showParticles = plugin.getConfig().getBoolean("effects.show-particles", true);
        double particleDensity = Math.max(0.0D, Math.min(1.0D, plugin.getConfig().getDouble("animation.particle-density", 0.45D)));
        long now = System.currentTimeMillis();

        synchronized (activeBlockDisplays) {
            Iterator<BlockDisplay> iterator = activeBlockDisplays.iterator();
            while (iterator.hasNext()) {
                BlockDisplay bd = iterator.next();

                // Entities that vanished on their own leave tracking without drops or effects.
                if (!bd.isValid() || bd.isDead()) {
                    iterator.remove();
                    continue;
                }

                if (bd.hasMetadata("timbr_laydown")) {
                    processLaydownDisplay(bd, iterator, showParticles, showLeafParticles, showTrunkDust, particleDensity);
                    continue;
                }

                String typeName = getStringMetadata(bd, "timbr_type", "");
                Material mat = Material.getMaterial(typeName);
                boolean isLeaf = mat != null && TreeDetector.isAnyLeaf(mat);

                // A missing spawn time defaults to now, which never trips the 7-second timeout.
                long spawnTime = getLongMetadata(bd, "timbr_spawn_time", now);
                Vector3f offsetPivot = getVectorMetadata(bd, "timbr_offset_pivot");
                Vector3f rotationAxis = getVectorMetadata(bd, "timbr_axis");
                Vector3f fallDirection = getVectorMetadata(bd, "timbr_fall_direction");
                int duration = getIntMetadata(bd, "timbr_duration", 30);
                int delayTicks = getIntMetadata(bd, "timbr_delay", 0);
                // The per-entity tick count lives in metadata; each run increments it and writes
                // it back.
                int ticks = getIntMetadata(bd, "timbr_ticks", 0) + 1;
                double maxTilt = getDoubleMetadata(bd, "timbr_max_tilt", Math.toRadians(96.0D));
                double heightFactor = getDoubleMetadata(bd, "timbr_height_factor", 0.0D);
                float swayPhase = getFloatMetadata(bd, "timbr_sway_phase", 0.0F);
                float swayStrength = getFloatMetadata(bd, "timbr_sway_strength", 0.0F);

                bd.setMetadata("timbr_ticks", new FixedMetadataValue(plugin, ticks));

                boolean shouldLand = false;
                // Two landing triggers: more than 7000 ms of wall-clock time since spawn, or the
                // tick count reaching the duration, which includes any leaf delay.
                if (now - spawnTime > 7000L) shouldLand = true;
                if (ticks >= duration) shouldLand = true;

                // A display missing its pivot or axis doesn't move and only waits for one of those
                // triggers.
                if (offsetPivot != null && rotationAxis != null && !shouldLand) {
                    // The delay holds progress at 0 for its first ticks, and the tilt then runs
                    // over the remaining duration. With duration 49 and delay 3 the active
                    // duration is 46, so at tick 26 progress is 23/46 = 0.5.
                    int activeTicks = Math.max(0, ticks - delayTicks);
                    int activeDuration = Math.max(1, duration - delayTicks);
                    double progress = clamp((double) activeTicks / (double) activeDuration, 0.0D, 1.0D);
                    double easedProgress = easeFallingProgress(progress);

                    // With the default gravity curve, progress 0.5 eases to about 0.19 of maxTilt,
                    // so the tilt starts slowly and speeds up toward the end.
                    double theta = maxTilt * easedProgress;
                    Quaternionf rotation = new Quaternionf().rotationAxis((float) theta, rotationAxis.x, rotationAxis.y, rotationAxis.z);
                    applySway(rotation, fallDirection, ticks, progress, heightFactor, swayPhase, swayStrength);

                    // Rotating the pivot-to-corner offset and subtracting the original gives the
                    // shift of the block's origin under the rotation about the pivot. Applied
                    // together with the same rotation on the model, the block turns as part of the
                    // tree.
                    Vector3f translation = new Vector3f(offsetPivot).rotate(rotation).sub(offsetPivot);
                    translation.y += calculateSag(progress, heightFactor, isLeaf);

                    // Ground check happens before applying the final transformation so crowns stop against terrain.
                    Location targetLoc = bd.getLocation().add(translation.x, translation.y, translation.z);
                    // The checked cell is the displaced corner plus half a block, an approximation
                    // of the block's centre that ignores its rotation.
                    Location targetCenter = targetLoc.clone().add(0.5D, 0.5D, 0.5D);

                    // Below 12% progress the ground check is skipped, so a block cannot land
                    // during the first part of its tilt.
                    if (progress > 0.12D) {
                        Block targetBlock = targetCenter.getBlock();
                        // Water stops a block just as solid ground does.
                        if (targetBlock.getType().isSolid() || targetBlock.getType() == Material.WATER) {
                            shouldLand = true;
                        }
                    }

                    // On the landing tick the final transformation is not applied, so the landing
                    // handler sees the previous tick's pose.
                    if (!shouldLand) {
                        bd.setTransformation(new Transformation(
                                translation,
                                rotation,
                                new Vector3f(FULL_BLOCK_SCALE, FULL_BLOCK_SCALE, FULL_BLOCK_SCALE),
                                new Quaternionf()
                        ));

                        // Leaves get leaf trails and other known materials get trunk dust, each
                        // further gated by its own setting.
                        if (showParticles) {
                            if (showLeafParticles && isLeaf && mat != null) {
                                spawnLeafTrail(bd, mat, targetCenter, ticks, particleDensity);
                            } else if (showTrunkDust && mat != null) {
                                spawnTrunkDust(bd, mat, targetCenter, progress, ticks, particleDensity);
                            }
                        }
                    }
                }

                // Landing spawns drops and effects and removes the entity; fall mode never puts
                // the block back.
                if (shouldLand) {
                    handleBlockDisplayLanding(bd);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Laydown counterpart of the fall step. It has no delay and a slide along the fall direction,
     * and checks for ground only once the duration or timeout is reached, never during motion.
     * Pivot, axis and direction are read without null checks, so the laydown flag must only be set
     * together with them, as spawnLaydownDisplay does.
     */
    private void processLaydownDisplay(BlockDisplay bd, Iterator<BlockDisplay> iterator, boolean showParticles,
            boolean showLeafParticles, boolean showTrunkDust, double particleDensity) {
        int ticks = getIntMetadata(bd, "timbr_ticks", 0) + 1;
        bd.setMetadata("timbr_ticks", new FixedMetadataValue(plugin, ticks));

        int duration = getIntMetadata(bd, "timbr_duration", 30);
        double maxTilt = getDoubleMetadata(bd, "timbr_max_tilt", HALF_PI);
        Vector3f offsetPivot = getVectorMetadata(bd, "timbr_offset_pivot");
        Vector3f rotationAxis = getVectorMetadata(bd, "timbr_axis");
        Vector3f fallDirection = getVectorMetadata(bd, "timbr_fall_direction");
        double heightFactor = getDoubleMetadata(bd, "timbr_height_factor", 0.0D);
        float swayPhase = getFloatMetadata(bd, "timbr_sway_phase", 0.0F);
        float swayStrength = getFloatMetadata(bd, "timbr_sway_strength", 0.0F);
        double slideDistance = getDoubleMetadata(bd, "timbr_slide", 1.5D);
        boolean breakIntoGround = getBooleanMetadata(bd, "timbr_break_ground", true);
        Material mat = Material.getMaterial(getStringMetadata(bd, "timbr_type", ""));
        boolean isLeaf = mat != null && TreeDetector.isAnyLeaf(mat);

        // animateLaydown guarantees a duration of at least 16 and the fallback is 30, so this
        // division is never by zero.
        double progress = clamp((double) ticks / (double) duration, 0.0D, 1.0D);
        double eased = easeFallingProgress(progress);
        double theta = maxTilt * eased;
        Quaternionf rotation = new Quaternionf().rotationAxis((float) theta, rotationAxis.x, rotationAxis.y, rotationAxis.z);
        applySway(rotation, fallDirection, ticks, progress, heightFactor, swayPhase, swayStrength);

        Vector3f translation = new Vector3f(offsetPivot).rotate(rotation).sub(offsetPivot);
        // The slide grows linearly with progress: with slide 1.5, halfway through a block has
        // moved an extra 0.75 blocks along the fall direction.
        translation.x += (float) (fallDirection.x * slideDistance * progress);
        translation.z += (float) (fallDirection.z * slideDistance * progress);

        Location targetCenter = bd.getLocation().add(translation.x + 0.5D, translation.y + 0.5D, translation.z + 0.5D);
        if (showParticles) {
            if (isLeaf && showLeafParticles && mat != null) {
                spawnLeafTrail(bd, mat, targetCenter, ticks, particleDensity);
            } else if (showTrunkDust && mat != null) {
                spawnTrunkDust(bd, mat, targetCenter, progress, ticks, particleDensity);
            }
        }

        // Safety timeout: land after roughly seven seconds of entity lifetime.
        boolean shouldLand = ticks >= duration || bd.getTicksLived() * 50L > 7000L;
        if (!shouldLand) {
            bd.setTransformation(new Transformation(
                    translation,
                    rotation,
                    new Vector3f(FULL_BLOCK_SCALE, FULL_BLOCK_SCALE, FULL_BLOCK_SCALE),
                    new Quaternionf()
            ));
            return;
        }

        Block restBlock = targetCenter.getBlock();
        // The rest cell counts as blocked if it is solid, water, or at or below the world's
        // minimum height.
        boolean blocked = restBlock.getType().isSolid() || restBlock.getType() == Material.WATER || restBlock.getY() <= bd.getWorld().getMinHeight();
        // A blocked cell with breaking on, or any non-air cell, gives drops at the cell's centre;
        // otherwise the display's block data is placed into the air cell with physics.
        if (breakIntoGround && blocked) {
            spawnLaydownDrops(bd, restBlock.getLocation().add(0.5D, 0.5D, 0.5D));
        } else if (!restBlock.getType().isAir()) {
            spawnLaydownDrops(bd, restBlock.getLocation().add(0.5D, 0.5D, 0.5D));
        } else {
            restBlock.setBlockData(bd.getBlock(), true);
        }

        if (showParticles) {
            // An unknown stored type falls back to OAK_LOG for the particle texture.
            playLandingEffects(bd, restBlock.getLocation(), mat != null ? mat : Material.OAK_LOG);
        }
        bd.remove();
        iterator.remove();
    }

    /**
     * Like spawnDrops but without a hasMetadata check: an empty metadata list yields no drops, and
     * each element is cast to ItemStack as stored by the spawn method.
     */
    private void spawnLaydownDrops(BlockDisplay bd, Location loc) {
        Object obj = bd.getMetadata("timbr_drops").isEmpty() ? null : bd.getMetadata("timbr_drops").get(0).value();
        if (obj instanceof List<?>) {
            for (Object item : (List<?>) obj) {
                ItemStack drop = (ItemStack) item;
                if (drop != null && drop.getType() != Material.AIR) {
                    loc.getWorld().dropItemNaturally(loc, drop);
                }
            }
        }
    }

    /**
     * Advances each fallback falling block by overriding its velocity every tick. It lands on
     * timeout, on touching the ground, or after turning into a block on its own.
     */
    private void processFallingBlocks() {
        long now = System.currentTimeMillis();

        synchronized (activeFallingBlocks) {
            Iterator<FallingBlock> iterator = activeFallingBlocks.iterator();
            while (iterator.hasNext()) {
                FallingBlock fb = iterator.next();

                if (!fb.isValid() || fb.isDead()) {
                    // It landed in its own tick and has already turned into its block: that block
                    // is taken back and its drops spawned as for any landing.
                    Block placed = fb.getLocation().getBlock();
                    if (placed.getType() == fb.getBlockData().getMaterial()) placed.setType(Material.AIR);
                    handleFallingBlockLanding(fb);
                    iterator.remove();
                    continue;
                }

                // Fallback path used when BlockDisplays are disabled: push the block along the fall direction.
                long spawnTime = getLongMetadata(fb, "timbr_spawn_time", now);
                boolean isLeaf = getBooleanMetadata(fb, "timbr_is_leaf", false);
                double heightFactor = getDoubleMetadata(fb, "timbr_height_factor", 0.0D);
                Vector3f fallDirection = getVectorMetadata(fb, "timbr_fall_direction");

                if (fallDirection != null) {
                    Location loc = fb.getLocation();
                    // Descent speeds up over two seconds: progress reaches 1 at 2000 ms, taking
                    // the downward speed from 0.15 to 0.20 blocks per tick.
                    double progress = Math.min(1.0D, (now - spawnTime) / 2000.0D);
                    Vector direction = new Vector(fallDirection.x, 0.0F, fallDirection.z).normalize();
                    // Horizontal push in blocks per tick: a log at height fraction 0.5 moves 0.12
                    // + 0.03 = 0.15, a leaf there 0.08 + 0.02 = 0.10.
                    if (isLeaf) direction.multiply(0.08D + heightFactor * 0.04D);
                    else direction.multiply(0.12D + heightFactor * 0.06D);
                    direction.setY(-0.15D - progress * 0.05D);
                    fb.setVelocity(direction);
                }

                // isOnGround is the usual trigger here; the 7000 ms timeout catches blocks that
                // never touch ground.
                if (now - spawnTime > 7000L || !fb.isValid() || fb.isDead() || fb.isOnGround()) {
                    handleFallingBlockLanding(fb);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Spawns drops at the display's last applied position (its corner plus the current
     * translation), plays effects and removes the display. A display that is no longer valid is
     * skipped entirely.
     */
    private void handleBlockDisplayLanding(BlockDisplay bd) {
        if (!bd.isValid()) return;

        Vector3f currentTrans = bd.getTransformation().getTranslation();
        Location loc = bd.getLocation().add(currentTrans.x, currentTrans.y, currentTrans.z);

        spawnDrops(bd, loc);

        String typeName = getStringMetadata(bd, "timbr_type", "");
        Material mat = Material.getMaterial(typeName);

        if (mat != null) {
            playLandingEffects(bd, loc, mat);
        }

        bd.remove();
    }

    /**
     * Spawns drops and effects at the falling block's current location, then removes it; the block
     * is not placed.
     */
    private void handleFallingBlockLanding(FallingBlock fb) {
        Location loc = fb.getLocation();
        spawnDrops(fb, loc);

        String typeName = getStringMetadata(fb, "timbr_type", "");
        Material mat = Material.getMaterial(typeName);
        if (mat != null) {
            playFallingBlockLandingEffects(fb, loc, mat);
        }

        fb.remove();
    }

    /**
     * Spawns each stored item naturally, skipping null and air stacks; entities without the key
     * yield nothing.
     */
    private void spawnDrops(Entity entity, Location loc) {
        if (entity.hasMetadata("timbr_drops")) {
            Object obj = entity.getMetadata("timbr_drops").get(0).value();
            if (obj instanceof List<?>) {
                for (Object item : (List<?>) obj) {
                    ItemStack drop = (ItemStack) item;
                    if (drop != null && drop.getType() != Material.AIR) {
                        loc.getWorld().dropItemNaturally(loc, drop);
                    }
                }
            }
        }
    }

    /**
     * Returns a unit horizontal vector chosen by the case-insensitive direction-mode setting.
     * RANDOM picks any angle, LEAN or NATURAL use the tree's lean when it is strong enough, and
     * anything else, including a weak lean, uses the player's facing. A player looking straight up
     * or down has no horizontal facing, so +X is used.
     */
    private Vector resolveFallDirection(Player player, Block baseBlock, List<Block> allBlocks) {
        String mode = plugin.getConfig().getString("animation.direction-mode", "PLAYER").toUpperCase(Locale.ROOT);

        if ("RANDOM".equals(mode)) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            return new Vector(Math.cos(angle), 0.0D, Math.sin(angle)).normalize();
        }

        if ("LEAN".equals(mode) || "NATURAL".equals(mode)) {
            Vector lean = calculateTreeLean(baseBlock, allBlocks);
            // A squared length above 0.05 means the weighted centre sits more than about 0.22
            // blocks off the stump's axis.
            if (lean.lengthSquared() > 0.05D) {
                return lean.normalize();
            }
        }

        Vector playerDirection = player.getLocation().getDirection().setY(0.0D);
        if (playerDirection.lengthSquared() < 0.001D) {
            return new Vector(1.0D, 0.0D, 0.0D);
        }
        return playerDirection.normalize();
    }

    /**
     * Weighted mean horizontal offset of all blocks from the stump's centre, with higher blocks
     * and leaves counting more. A log 2 above the base weighs 3 and a leaf there 3 × 1.35 = 4.05;
     * blocks below the base are floored at 0.75.
     */
    private Vector calculateTreeLean(Block baseBlock, List<Block> allBlocks) {
        double weightedX = 0.0D;
        double weightedZ = 0.0D;
        double totalWeight = 0.0D;
        Location baseCenter = baseBlock.getLocation().add(0.5D, 0.0D, 0.5D);

        for (Block block : allBlocks) {
            Material type = block.getType();
            double heightWeight = Math.max(0.75D, block.getY() - baseBlock.getY() + 1.0D);
            double leafWeight = TreeDetector.isAnyLeaf(type) ? 1.35D : 1.0D;
            double weight = heightWeight * leafWeight;

            weightedX += (block.getX() + 0.5D - baseCenter.getX()) * weight;
            weightedZ += (block.getZ() + 0.5D - baseCenter.getZ()) * weight;
            totalWeight += weight;
        }

        // Every weight is positive, so only an empty list reaches this and gets a zero vector,
        // which resolveFallDirection treats as no lean.
        if (totalWeight <= 0.0D) return new Vector(0.0D, 0.0D, 0.0D);
        return new Vector(weightedX / totalWeight, 0.0D, weightedZ / totalWeight);
    }

    /**
     * Greatest height of any block above the base, never less than 1, so the height fractions
     * computed from it never divide by zero.
     */
    private int findTallestHeight(Block baseBlock, List<Block> allBlocks) {
        int tallestHeight = 1;
        for (Block block : allBlocks) {
            tallestHeight = Math.max(tallestHeight, block.getY() - baseBlock.getY());
        }
        return tallestHeight;
    }

    /**
     * Taller and heavier trees fall more slowly. Height 10 with 49 blocks at speed 1 gives a mass
     * bonus of 7 × 0.45 = 3.15 and round(28 + 14.5 + 3.15) = 46 ticks; the result is clamped to
     * 18..90.
     */
    private int calculateFallDuration(int tallestHeight, int blockCount, double speedFactor) {
        double massBonus = Math.sqrt(Math.max(1, blockCount)) * 0.45D;
        int duration = (int) Math.round((28.0D + (tallestHeight * 1.45D) + massBonus) / speedFactor);
        return Math.max(18, Math.min(90, duration));
    }

    /**
     * Logs get no delay; leaves get 1 plus a random share of leaf-drag-ticks scaled by height.
     * With limit 5, height fraction 0.8 and a draw of 0.5, that is 1 + round(2.0) = 3 ticks. A
     * limit of 0 or less turns the delay off.
     */
    private int calculateBlockDelay(boolean leaf, double heightFactor) {
        if (!leaf) return 0;
        int maxDelay = Math.max(0, plugin.getConfig().getInt("animation.leaf-drag-ticks", 5));
        if (maxDelay == 0) return 0;
        return 1 + (int) Math.round(maxDelay * heightFactor * random.nextDouble());
    }

    /**
     * Maps 0..1 progress to a 0..1 tilt fraction: a quarter cosine that starts flat, raised to
     * gravity-curve (at least 1) to slow the start further. At the default 1.35, progress 0.5
     * gives 1 − cos(π/4) ≈ 0.293, then 0.293^1.35 ≈ 0.19; progress 1 gives 1.
     */
    private double easeFallingProgress(double progress) {
        double gravityCurve = Math.max(1.0D, plugin.getConfig().getDouble("animation.gravity-curve", 1.35D));
        double eased = 1.0D - Math.cos(clamp(progress, 0.0D, 1.0D) * HALF_PI);
        return Math.pow(eased, gravityCurve);
    }

    /**
     * Composes onto rotation, in place, a small oscillating twist about the vertical axis and then
     * a smaller tilt about the fall direction. Nothing changes at zero strength or at the very
     * start and end of the fall.
     */
    private void applySway(Quaternionf rotation, Vector3f fallDirection, int ticks, double progress,
                           double heightFactor, float phase, float strength) {
        if (strength <= 0.0F || progress <= 0.0D || progress >= 1.0D) return;

        // The envelope rises from 0 to 1 at mid-fall and back to 0, so sway fades in and out.
        double envelope = Math.sin(progress * Math.PI);
        // At 0.32 radians per tick, one sway cycle takes about 20 ticks.
        float sway = (float) (Math.sin((ticks * 0.32D) + phase) * strength * envelope);
        rotation.rotateAxis(sway, 0.0F, 1.0F, 0.0F);

        if (fallDirection != null && (fallDirection.x * fallDirection.x + fallDirection.z * fallDirection.z) > 0.001F) {
            // Flex grows with height: a sway of 0.1 on the top block gives 0.1 × 0.45 × 1.4 =
            // 0.063 radians.
            float flex = (float) (sway * 0.45F * (0.4F + heightFactor));
            rotation.rotateAxis(flex, fallDirection.x, 0.0F, fallDirection.z);
        }
    }

    /**
     * Negative Y offset that lowers higher blocks as the fall goes on, more for leaves: at full
     * progress a top leaf sits 0.08 blocks lower and a top log 0.035.
     */
    private float calculateSag(double progress, double heightFactor, boolean leaf) {
        if (progress <= 0.0D) return 0.0F;
        double sag = Math.sin(progress * HALF_PI) * heightFactor * (leaf ? 0.080D : 0.035D);
        return (float) -sag;
    }

    /**
     * Plays a dust puff and a crack sequence at the stump as a fall starts. Dust grows with tree
     * size: 50 blocks give 8 + 10 = 18 particles, capped at 30.
     */
    private void playStartEffects(Location pivotLoc, Material baseMaterial, int blockCount, int duration) {
        boolean showParticles = plugin.getConfig().getBoolean("effects.show-particles", true);
        boolean playSound = plugin.getConfig().getBoolean("effects.play-sound", true);

        if (showParticles) {
            int dustCount = Math.min(30, 8 + blockCount / 5);
            pivotLoc.getWorld().spawnParticle(
                    Particle.BLOCK_DUST,
                    pivotLoc.clone().add(0.0D, 0.25D, 0.0D),
                    dustCount,
                    0.35D,
                    0.18D,
                    0.35D,
                    0.08D,
                    baseMaterial.createBlockData()
            );
            pivotLoc.getWorld().spawnParticle(Particle.CRIT, pivotLoc.clone().add(0.0D, 0.55D, 0.0D), 5, 0.25D, 0.20D, 0.25D, 0.02D);
        }

        if (playSound && plugin.getConfig().getBoolean("animation.trunk-crack-sounds", true)) {
            // Pulses come every fifth of the duration, at least 3 ticks apart: a 46-tick fall
            // gives 9. The three pulses rise in pitch (0.72, 0.80, 0.88), the last adding the
            // door-break sound, and the fourth run cancels the task.
            long interval = Math.max(3L, duration / 5L);
            new BukkitRunnable() {
                private int pulse = 0;

                @Override
                public void run() {
                    if (pulse >= 3) {
                        cancel();
                        return;
                    }
                    float pitch = 0.72F + (pulse * 0.08F);
                    pivotLoc.getWorld().playSound(pivotLoc, Sound.BLOCK_WOOD_HIT, 0.55F, pitch);
                    if (pulse == 2) {
                        pivotLoc.getWorld().playSound(pivotLoc, Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 0.35F, 0.75F);
                    }
                    pulse++;
                }
            }.runTaskTimer(plugin, 1L, interval);
        }
    }

    /**
     * Emits one leaf particle on every third tick, with probability equal to the density.
     */
    private void spawnLeafTrail(BlockDisplay bd, Material mat, Location center, int ticks, double density) {
        if (ticks % 3 != 0 || random.nextDouble() > density) return;

        Particle particle = chooseLeafParticle(mat);
        bd.getWorld().spawnParticle(particle, center, 1, 0.22D, 0.22D, 0.22D, 0.0D);
    }

    /**
     * Looks particles up by name, so a name the server lacks throws and falls through to the next
     * choice. Cherry leaves and the two wart blocks get their own particles; others get
     * FALLING_NECTAR, or FALLING_DUST if that is missing.
     */
    private Particle chooseLeafParticle(Material mat) {
        try {
            if (mat == Material.CHERRY_LEAVES) return Particle.valueOf("CHERRY_LEAVES");
        } catch (IllegalArgumentException ignored) {
        }
        try {
            if (mat == Material.NETHER_WART_BLOCK) return Particle.valueOf("CRIMSON_SPORE");
            if (mat == Material.WARPED_WART_BLOCK) return Particle.valueOf("WARPED_SPORE");
        } catch (IllegalArgumentException ignored) {
        }
        try {
            return Particle.valueOf("FALLING_NECTAR");
        } catch (IllegalArgumentException | NoSuchFieldError ignored) {
            return Particle.valueOf("FALLING_DUST");
        }
    }

    /**
     * Trunk dust starts after 22% progress and fires on every fifth tick with probability density
     * × 0.45, about 0.20 at the default density.
     */
    private void spawnTrunkDust(BlockDisplay bd, Material mat, Location center, double progress, int ticks, double density) {
        if (progress < 0.22D || ticks % 5 != 0 || random.nextDouble() > density * 0.45D) return;
        bd.getWorld().spawnParticle(Particle.BLOCK_DUST, center, 1, 0.16D, 0.16D, 0.16D, 0.03D, mat.createBlockData());
    }

    /**
     * Per-block landing effects for displays, followed by the once-per-tree shockwave. Sounds are
     * thinned by block index: logs at every fourth index, leaves at every sixth. Laydown displays
     * store no index, so they read 0 and every one of them plays its sound.
     */
    private void playLandingEffects(BlockDisplay bd, Location loc, Material mat) {
        boolean showParticles = plugin.getConfig().getBoolean("effects.show-particles", true);
        boolean playSound = plugin.getConfig().getBoolean("effects.play-sound", true);
        boolean isLeaf = TreeDetector.isAnyLeaf(mat);
        int blockIndex = getIntMetadata(bd, "timbr_block_index", 0);

        if (showParticles) {
            int dustCount = isLeaf ? 4 : 7;
            loc.getWorld().spawnParticle(
                    Particle.BLOCK_DUST,
                    loc.clone().add(0.5D, 0.2D, 0.5D),
                    dustCount,
                    0.18D,
                    0.13D,
                    0.18D,
                    0.08D,
                    mat.createBlockData()
            );
        }

        if (playSound) {
            if (isLeaf && blockIndex % 6 == 0) {
                loc.getWorld().playSound(loc, Sound.BLOCK_GRASS_BREAK, 0.35F, 1.15F);
            } else if (!isLeaf && blockIndex % 4 == 0) {
                loc.getWorld().playSound(loc, Sound.BLOCK_WOOD_BREAK, 0.50F, 0.82F);
                loc.getWorld().playSound(loc, Sound.BLOCK_WOOD_FALL, 0.42F, 0.72F);
            }
        }

        triggerImpactShockwaveOnce(bd, loc, mat);
    }

    /**
     * Falling-block counterpart: plays its sound for every landing block and, with the shockwave
     * setting on, the heavy impact sounds too, with no once-per-tree limit and no particle rings.
     */
    private void playFallingBlockLandingEffects(FallingBlock fb, Location loc, Material mat) {
        boolean showParticles = plugin.getConfig().getBoolean("effects.show-particles", true);
        boolean playSound = plugin.getConfig().getBoolean("effects.play-sound", true);
        boolean isLeaf = TreeDetector.isAnyLeaf(mat);

        if (showParticles) {
            loc.getWorld().spawnParticle(Particle.BLOCK_DUST, loc, isLeaf ? 4 : 7, 0.18D, 0.13D, 0.18D, 0.08D, mat.createBlockData());
        }
        if (playSound) {
            if (isLeaf) loc.getWorld().playSound(loc, Sound.BLOCK_GRASS_BREAK, 0.35F, 1.15F);
            else {
                loc.getWorld().playSound(loc, Sound.BLOCK_WOOD_BREAK, 0.50F, 0.82F);
                loc.getWorld().playSound(loc, Sound.BLOCK_WOOD_FALL, 0.42F, 0.72F);
            }
        }
        if (plugin.getConfig().getBoolean("animation.impact-shockwave", true)) {
            loc.getWorld().playSound(loc, Sound.BLOCK_WOOD_FALL, 0.95F, 0.62F);
            loc.getWorld().playSound(loc, Sound.BLOCK_WOOD_BREAK, 0.65F, 0.55F);
        }
    }

    /**
     * Plays the impact sounds and expanding dust rings once per animation group, since Set.add
     * returns false for a group already seen. Displays without a parseable group id get nothing.
     */
    private void triggerImpactShockwaveOnce(BlockDisplay bd, Location impactLoc, Material mat) {
        if (!plugin.getConfig().getBoolean("animation.impact-shockwave", true)) return;
        UUID groupId = getUuidMetadata(bd, "timbr_group_id");
        if (groupId == null || !impactedAnimations.add(groupId)) return;

        // Laydown displays store no total, so they fall back to 1 and get the minimum of 2 pulses.
        int totalBlocks = getIntMetadata(bd, "timbr_total_blocks", 1);
        boolean showParticles = plugin.getConfig().getBoolean("effects.show-particles", true);
        boolean playSound = plugin.getConfig().getBoolean("effects.play-sound", true);

        if (playSound) {
            impactLoc.getWorld().playSound(impactLoc, Sound.BLOCK_WOOD_FALL, 0.95F, 0.62F);
            impactLoc.getWorld().playSound(impactLoc, Sound.BLOCK_WOOD_BREAK, 0.65F, 0.55F);
        }

        if (!showParticles) return;

        World world = impactLoc.getWorld();
        // Pulse count grows with tree size, clamped to 2..5: 100 blocks give 100/35 + 2 = 4.
        int pulses = Math.min(5, Math.max(2, totalBlocks / 35 + 2));
        new BukkitRunnable() {
            private int pulse = 0;

            @Override
            public void run() {
                if (pulse >= pulses) {
                    cancel();
                    return;
                }
                // Each pulse widens the ring by 0.55 blocks and adds 5 points (radii 0.75, 1.30,
                // 1.85 with 10, 15, 20 particles), one pulse every 2 ticks.
                double radius = 0.75D + (pulse * 0.55D);
                int points = 10 + (pulse * 5);
                for (int i = 0; i < points; i++) {
                    double angle = (Math.PI * 2.0D * i) / points;
                    // The 0.5 offsets centre the ring on the block whose corner impactLoc marks.
                    Location ringLoc = impactLoc.clone().add(Math.cos(angle) * radius + 0.5D, 0.12D, Math.sin(angle) * radius + 0.5D);
                    world.spawnParticle(Particle.BLOCK_DUST, ringLoc, 1, 0.04D, 0.02D, 0.04D, 0.02D, mat.createBlockData());
                }
                world.spawnParticle(Particle.CLOUD, impactLoc.clone().add(0.5D, 0.18D, 0.5D), 2, radius * 0.15D, 0.03D, radius * 0.15D, 0.01D);
                pulse++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Interpolation length comes from the smoothness setting, clamped to 1..5 ticks.
     */
    private int getInterpolationTicks() {
        return Math.max(1, Math.min(5, plugin.getConfig().getInt("animation.smoothness", 2)));
    }

    /**
     * The starting pose has no offset, no rotation and full scale, so a new display looks exactly
     * like the block it replaced.
     */
    private Transformation identityTransformation() {
        return new Transformation(
                new Vector3f(0.0F, 0.0F, 0.0F),
                new Quaternionf(),
                new Vector3f(FULL_BLOCK_SCALE, FULL_BLOCK_SCALE, FULL_BLOCK_SCALE),
                new Quaternionf()
        );
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The metadata readers use the first value stored under the key and return the fallback when
     * the key is absent.
     */
    private String getStringMetadata(Entity entity, String key, String fallback) {
        return entity.hasMetadata(key) ? entity.getMetadata(key).get(0).asString() : fallback;
    }

    private int getIntMetadata(Entity entity, String key, int fallback) {
        return entity.hasMetadata(key) ? entity.getMetadata(key).get(0).asInt() : fallback;
    }

    private long getLongMetadata(Entity entity, String key, long fallback) {
        return entity.hasMetadata(key) ? entity.getMetadata(key).get(0).asLong() : fallback;
    }

    /**
     * The double and float readers accept any Number, since some values are stored as floats and
     * others as doubles; a non-numeric value gives the fallback.
     */
    private double getDoubleMetadata(Entity entity, String key, double fallback) {
        if (!entity.hasMetadata(key)) return fallback;
        Object value = entity.getMetadata(key).get(0).value();
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    private float getFloatMetadata(Entity entity, String key, float fallback) {
        if (!entity.hasMetadata(key)) return fallback;
        Object value = entity.getMetadata(key).get(0).value();
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }

    private boolean getBooleanMetadata(Entity entity, String key, boolean fallback) {
        return entity.hasMetadata(key) ? entity.getMetadata(key).get(0).asBoolean() : fallback;
    }

    /**
     * Returns a copy, so callers can change the result without touching the stored value. Bukkit
     * Vectors stored by the falling-block path are converted; a missing key or any other type
     * gives null.
     */
    private Vector3f getVectorMetadata(Entity entity, String key) {
        if (!entity.hasMetadata(key)) return null;
        Object value = entity.getMetadata(key).get(0).value();
        if (value instanceof Vector3f) return new Vector3f((Vector3f) value);
        if (value instanceof Vector) {
            Vector vector = (Vector) value;
            return new Vector3f((float) vector.getX(), (float) vector.getY(), (float) vector.getZ());
        }
        return null;
    }

    /**
     * Gives null when the key is missing, empty or not a valid UUID string.
     */
    private UUID getUuidMetadata(Entity entity, String key) {
        String value = getStringMetadata(entity, key, "");
        if (value.isEmpty()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
