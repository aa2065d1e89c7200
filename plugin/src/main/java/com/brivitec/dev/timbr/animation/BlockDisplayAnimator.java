/*
 * Turns a tree's blocks into BlockDisplay entities and animates them toppling, either as a tilting
 * fall that drops items on landing or as a 90° laydown that leaves resting displays a player can
 * break. animateFall and animateLaydown each set every non-air block to air and spawn a display
 * for it. Each display keeps its per-block state as entity metadata and is listed in
 * activeDisplays under the animation id. startTrackingTask then runs one per-tick task per id that
 * reads that metadata, advances a tick counter and sets the display's transformation. The impact
 * shockwave plays at most once per id, guarded by impactedAnimations.
 */
package com.brivitec.dev.timbr.animation;

import com.brivitec.dev.timbr.TreeCapitator;
import com.brivitec.dev.timbr.TreeDetector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BlockDisplayAnimator {

    /**
     * Quarter turn in radians: the laydown's full rotation, and the scale inside the easing and
     * sag curves.
     */
    private static final double HALF_PI = Math.PI / 2.0;
    private static final float FULL_BLOCK_SCALE = 1.0f;
    /**
     * Limit on displays summed over every list in activeDisplays; animateFall checks it before
     * spawning anything.
     */
    private static final int MAX_TOTAL_ENTITIES = 1200;

    private final Plugin plugin;
    private final TreeCapitator treeCapitator;
    /**
     * Shared source for sway phases, leaf delays and the chance rolls that thin out trail
     * particles.
     */
    private final Random random = new Random();

    /**
     * Animation id to the displays it spawned, in spawn order. Spawning appends to a list and the
     * tracking task removes from it through its iterator.
     */
    private final ConcurrentHashMap<UUID, List<BlockDisplay>> activeDisplays = new ConcurrentHashMap<>();
    /**
     * At most one repeating task per animation id; an entry here makes startTrackingTask return
     * early.
     */
    private final ConcurrentHashMap<UUID, BukkitRunnable> trackingTasks = new ConcurrentHashMap<>();
    /**
     * Ids whose shockwave has already played. Both shockwave methods add to it, and only cleanup
     * clears it.
     */
    private final Set<UUID> impactedAnimations = ConcurrentHashMap.newKeySet();

    public BlockDisplayAnimator(Plugin plugin) {
        this.plugin = plugin;
        // The plugin passed in must be the TreeCapitator instance, or this cast throws
        // ClassCastException.
        this.treeCapitator = (TreeCapitator) plugin;
    }

    /**
     * Tilting fall. Each block is removed from the world and replaced by a display that rotates
     * about context.pivotLocation until it lands, then drops its items. Nothing happens for an
     * empty block set.
     */
    public void animateFall(AnimationContext context) {
        if (context.allBlocks.isEmpty()) {
            return;
        }

        // Counts every tracked display, including resting laydown displays still held in their
        // lists.
        int current = activeDisplays.values().stream().mapToInt(List::size).sum();
        if (current >= MAX_TOTAL_ENTITIES) {
            // Over the limit, the tree breaks at once with the tool's normal drops, and no
            // displays or effects appear.
            fallbackInstantBreak(context);
            return;
        }

        playStartEffects(context);

        // Ascending Y, so lower blocks get lower indexes. The index later chooses which landings
        // play a sound.
        List<Block> sortedBlocks = new ArrayList<>(context.allBlocks);
        sortedBlocks.sort((a, b) -> Integer.compare(a.getY(), b.getY()));

        int index = 0;
        for (Block block : sortedBlocks) {
            Material type = block.getType();
            if (type.isAir()) continue;

            boolean leaf = TreeDetector.isAnyLeaf(type);
            double heightFactor = context.getHeightFactor(block);
            // Only leaves get a delay. Duration grows by that delay, so the active span stays
            // baseDuration. For example, base 30 and delay 4 give duration 34, of which 30 ticks
            // move.
            int delayTicks = calculateBlockDelay(leaf, heightFactor, context.config);
            int duration = context.baseDuration + delayTicks;

            // Drops must be read while the block still has its type; after it becomes air they
            // would be those of air.
            Collection<ItemStack> drops = block.getDrops(context.tool);
            if (drops == null) drops = Collections.emptyList();

            BlockData blockData = block.getBlockData();
            Location spawnLoc = block.getLocation();
            // The block is cleared before its display appears at the same spot, so the two are
            // never seen together.
            block.setType(Material.AIR, true);

            // Taken from the block corner, not its centre, because the display turns about its
            // corner location.
            Vector3f offsetPivot = new Vector3f(
                    (float) (spawnLoc.getX() - context.pivotLocation.getX()),
                    (float) (spawnLoc.getY() - context.pivotLocation.getY()),
                    (float) (spawnLoc.getZ() - context.pivotLocation.getZ())
            );

            // Random phase so that blocks of one tree do not sway in step.
            float swayPhase = (float) (random.nextDouble() * Math.PI * 2.0);
            double leafMultiplier = leaf ? 1.45 : 0.35;
            // Leaves sway about four times as hard as logs, and higher blocks sway more. Example:
            // strength 0.1, leaf, heightFactor 1.0 gives 0.1 × 1.45 × 1.35 ≈ 0.196 rad.
            float swayStrength = context.config.windSway
                    ? (float) (context.config.windSwayStrength * leafMultiplier * (0.35 + heightFactor))
                    : 0.0f;

            spawnBlockDisplay(
                    block,
                    spawnLoc,
                    blockData,
                    offsetPivot,
                    context,
                    type,
                    index++,
                    sortedBlocks.size(),
                    duration,
                    delayTicks,
                    Math.toRadians(context.config.maxTiltDegrees),
                    heightFactor,
                    swayPhase,
                    swayStrength,
                    context.fallDirection,
                    context.rotationAxis,
                    drops
            );
        }

        // Started after all displays exist; a second call for the same id does nothing.
        startTrackingTask(context.animationId, context.config);
    }

    /**
     * Laydown: the whole tree turns 90° about a horizontal axis through the base, slides a little
     * along the fall direction and stays there as resting displays. It does nothing when displays
     * are disabled.
     */
    public void animateLaydown(AnimationContext context) {
        if (context.allBlocks.isEmpty()) return;
        if (!treeCapitator.useBlockDisplays()) return;

        playStartEffects(context);

        List<Block> sortedBlocks = new ArrayList<>(context.allBlocks);
        // Sorted by height relative to the tree, not by absolute Y as in animateFall.
        sortedBlocks.sort((a, b) -> Integer.compare(context.getRelativeHeight(a), context.getRelativeHeight(b)));

        // Only the horizontal part of the fall direction is used. A near-vertical or zero
        // direction falls back to +X, so the tree always tips sideways.
        Vector fallDirection = context.fallDirection.clone();
        fallDirection.setY(0.0D);

        if (fallDirection.lengthSquared() < 0.001D) {
            fallDirection = new Vector(1.0D, 0.0D, 0.0D);
        } else {
            fallDirection.normalize();
        }

        // The axis is the fall direction turned 90° about Y, (x,z) becomes (z,-x), so rotating
        // about it tips the top of the tree toward the fall direction.
        Vector rotationAxis = new Vector(fallDirection.getZ(), 0.0D, -fallDirection.getX());
        // Guard that keeps rotationAxis a unit vector even if the direction above were degenerate.
        if (rotationAxis.lengthSquared() < 0.001D) {
            rotationAxis = new Vector(0.0D, 0.0D, 1.0D);
        } else {
            rotationAxis.normalize();
        }

        // Centre of the base block's bottom face; every offset below is measured from this point.
        Location pivotLoc = context.baseBlock.getLocation().add(0.5D, 0.0D, 0.5D);

        // A floor of 0.05 keeps the division below from blowing up when fallSpeed is zero or
        // negative.
        double fallSpeed = Math.max(0.05D, context.config.laydown.fallSpeed);
        int tallestHeight = Math.max(1, context.tallestHeight);

        // Taller trees take longer. Example: tallest 20 at speed 1.0 gives (24 + 22) / 1.0 = 46
        // ticks; at speed 0.5 it gives 92, which the clamp cuts to 80.
        int duration = (int) Math.round((24.0D + tallestHeight * 1.1D) / fallSpeed);
        duration = Math.max(16, Math.min(80, duration));

        UUID animationId = context.animationId;
        int index = 0;

        for (Block block : sortedBlocks) {
            Material type = block.getType();
            if (type.isAir()) continue;

            boolean leaf = TreeDetector.isAnyLeaf(type);
            BlockData blockData = block.getBlockData();
            // Drops follow the item in the player's main hand, not context.tool as in animateFall.
            Collection<ItemStack> drops = block.getDrops(context.player.getInventory().getItemInMainHand());
            if (drops == null) drops = Collections.emptyList();

            Location blockLoc = block.getLocation();
            block.setType(Material.AIR, true);

            // From the pivot to the block's centre, hence the +0.5 on each axis.
            Vector3f offsetPivot = new Vector3f(
                    (float) (blockLoc.getX() + 0.5D - pivotLoc.getX()),
                    (float) (blockLoc.getY() + 0.5D - pivotLoc.getY()),
                    (float) (blockLoc.getZ() + 0.5D - pivotLoc.getZ())
            );

            // The pose at rest: a full quarter turn about the axis, reached at the end of the tick
            // loop.
            Quaternionf finalRotation = new Quaternionf().rotationAxis(
                    (float) HALF_PI,
                    (float) rotationAxis.getX(),
                    (float) rotationAxis.getY(),
                    (float) rotationAxis.getZ()
            );
            // Where the block's centre ends up relative to the pivot once the turn is complete,
            // before any slide.
            Vector3f restOffset = new Vector3f(offsetPivot).rotate(finalRotation);

            float swayPhase = (float) (random.nextDouble() * Math.PI * 2.0D);
            // Unlike animateFall, this strength is not scaled by height.
            float swayStrength = context.config.windSway
                    ? (float) (context.config.windSwayStrength * (leaf ? 1.45D : 0.35D))
                    : 0.0F;

            // The callee may spawn no display and drop the items on the spot instead; index still
            // advances either way.
            spawnLaydownDisplay(
                    block,
                    blockLoc,
                    blockData,
                    offsetPivot,
                    restOffset,
                    pivotLoc,
                    animationId,
                    type,
                    index++,
                    sortedBlocks.size(),
                    duration,
                    HALF_PI,
                    leaf,
                    context.getHeightFactor(block),
                    swayPhase,
                    swayStrength,
                    fallDirection,
                    rotationAxis,
                    drops,
                    context
            );
        }

        startTrackingTask(animationId, context.config);
    }

    /**
     * Spawns one falling display and stores every value processFallingDisplay needs as metadata,
     * then lists it under the animation id. The spawn consumer configures the entity before it
     * enters the world, so the display first appears untransformed at the block's place.
     */
    private void spawnBlockDisplay(Block originalBlock, Location spawnLoc, BlockData blockData,
                                   Vector3f offsetPivot, AnimationContext context, Material type,
                                   int index, int totalBlocks, int duration, int delayTicks,
                                   double maxTiltRadians, double heightFactor, float swayPhase, float swayStrength,
                                   Vector fallDirection, Vector rotationAxis, Collection<ItemStack> drops) {
        BlockDisplay bd = spawnLoc.getWorld().spawn(spawnLoc, BlockDisplay.class, entity -> {
            entity.setBlock(blockData);
            entity.setShadowRadius(0.0f);
            entity.setShadowStrength(0.0f);
            // Not persistent, so a display never outlives the server session; cleanup releases the
            // drops it carries.
            entity.setPersistent(false);
            entity.setInvulnerable(true);
            entity.setSilent(true);
            entity.setInterpolationDelay(0);
            // Client-side smoothing between per-tick transformation updates, kept to 1–5 ticks.
            entity.setInterpolationDuration(getInterpolationTicks(context.config));
            entity.setTransformation(identityTransformation());
        });

        bd.setMetadata("timbr_falling", new FixedMetadataValue(plugin, true));
        bd.setMetadata("timbr_group_id", new FixedMetadataValue(plugin, context.animationId.toString()));
        bd.setMetadata("timbr_block_index", new FixedMetadataValue(plugin, index));
        bd.setMetadata("timbr_total_blocks", new FixedMetadataValue(plugin, totalBlocks));
        bd.setMetadata("timbr_type", new FixedMetadataValue(plugin, type.name()));
        // Wall-clock start, compared against the 7-second landing cap.
        bd.setMetadata("timbr_spawn_time", new FixedMetadataValue(plugin, System.currentTimeMillis()));
        // The drops travel with the display in a fresh list and are released only when it lands or
        // is removed.
        bd.setMetadata("timbr_drops", new FixedMetadataValue(plugin, new ArrayList<>(drops)));
        bd.setMetadata("timbr_offset_pivot", new FixedMetadataValue(plugin, offsetPivot));
        bd.setMetadata("timbr_pivot", new FixedMetadataValue(plugin, context.pivotLocation.clone()));
        bd.setMetadata("timbr_axis", new FixedMetadataValue(plugin, new Vector3f((float) rotationAxis.getX(), (float) rotationAxis.getY(), (float) rotationAxis.getZ())));
        bd.setMetadata("timbr_fall_direction", new FixedMetadataValue(plugin, new Vector3f((float) fallDirection.getX(), 0.0f, (float) fallDirection.getZ())));
        bd.setMetadata("timbr_duration", new FixedMetadataValue(plugin, duration));
        bd.setMetadata("timbr_delay", new FixedMetadataValue(plugin, delayTicks));
        // Per-display tick counter that the tracking task increments each pass.
        bd.setMetadata("timbr_ticks", new FixedMetadataValue(plugin, 0));
        bd.setMetadata("timbr_max_tilt", new FixedMetadataValue(plugin, maxTiltRadians));
        bd.setMetadata("timbr_height_factor", new FixedMetadataValue(plugin, heightFactor));
        bd.setMetadata("timbr_sway_phase", new FixedMetadataValue(plugin, swayPhase));
        bd.setMetadata("timbr_sway_strength", new FixedMetadataValue(plugin, swayStrength));

        activeDisplays.computeIfAbsent(context.animationId, k -> new ArrayList<>()).add(bd);
    }

    /**
     * Spawns one laydown display, unless its resting place is blocked; in that case its items drop
     * where the block stood. Besides the state the tick loop reads, it stores the resting and
     * breakable flags that handleLaydownPlayerBreak checks.
     */
    private void spawnLaydownDisplay(Block originalBlock, Location spawnLoc, BlockData blockData,
                                     Vector3f offsetPivot, Vector3f restOffset, Location pivotLoc,
                                     UUID animationId, Material type, int index, int totalBlocks,
                                     int duration, double maxTilt, boolean leaf, double heightFactor,
                                     float swayPhase, float swayStrength, Vector fallDirection,
                                     Vector rotationAxis, Collection<ItemStack> drops, AnimationContext context) {
        World world = spawnLoc.getWorld();
        if (world == null) return;

        double slideDistance = context.config.laydown.slideDistance;
        // The rest point is the pivot plus the rotated offset plus a horizontal slide along the
        // fall direction. It is checked once at spawn, not every tick. Its height is worked out in
        // doubles as AnimationEngine.hasClearPath does: the float rotation can leave it a hair below
        // a block boundary, on the block underneath.
        double restX = pivotLoc.getX() + restOffset.x + fallDirection.getX() * slideDistance;
        // Example: an offset of (0.5, 3.5, 0) with direction +X turns to a rest offset of (3.5,
        // −0.5, 0). That gives restY = pivotY − 0.5 and restX = pivotX + 3.5 + slide.
        double restY = pivotLoc.getY() - (offsetPivot.x * fallDirection.getX() + offsetPivot.z * fallDirection.getZ());
        double restZ = pivotLoc.getZ() + restOffset.z + fallDirection.getZ() * slideDistance;

        Location restLoc = new Location(world, restX, restY, restZ);
        Block restBlock = restLoc.getBlock();

        // Only when breakIntoGround is on: a solid or water rest block, or one at or below the
        // world's minimum height, means no display. When the option is off, a display always
        // spawns.
        if (context.config.laydown.breakIntoGround
                && (restBlock.getType().isSolid()
                || restBlock.getType() == Material.WATER
                || restBlock.getY() <= world.getMinHeight())) {
            for (ItemStack drop : drops) {
                if (drop != null && drop.getType() != Material.AIR) {
                    world.dropItemNaturally(spawnLoc, drop);
                }
            }
            return;
        }

        BlockDisplay bd = world.spawn(spawnLoc, BlockDisplay.class, entity -> {
            entity.setBlock(blockData);
            entity.setShadowRadius(0.0f);
            entity.setShadowStrength(0.0f);
            entity.setPersistent(false);
            entity.setInvulnerable(true);
            entity.setSilent(true);
            entity.setInterpolationDelay(0);
            // Interpolation here comes from a new AnimationConfig built from the plugin, not from
            // context.config.
            entity.setInterpolationDuration(getInterpolationTicks(new AnimationConfig(treeCapitator)));
            entity.setTransformation(identityTransformation());
        });

        bd.setMetadata("timbr_laydown", new FixedMetadataValue(plugin, true));
        // False until processLaydownDisplay finishes the turn. Resting displays are skipped by the
        // tick loop and become breakable.
        bd.setMetadata("timbr_laydown_resting", new FixedMetadataValue(plugin, false));
        bd.setMetadata("timbr_group_id", new FixedMetadataValue(plugin, animationId.toString()));
        bd.setMetadata("timbr_block_index", new FixedMetadataValue(plugin, index));
        bd.setMetadata("timbr_total_blocks", new FixedMetadataValue(plugin, totalBlocks));
        bd.setMetadata("timbr_type", new FixedMetadataValue(plugin, type.name()));
        bd.setMetadata("timbr_is_leaf", new FixedMetadataValue(plugin, leaf));
        bd.setMetadata("timbr_offset_pivot", new FixedMetadataValue(plugin, offsetPivot));
        bd.setMetadata("timbr_rest_offset", new FixedMetadataValue(plugin, restOffset));
        bd.setMetadata("timbr_pivot", new FixedMetadataValue(plugin, pivotLoc.clone()));
        bd.setMetadata("timbr_axis", new FixedMetadataValue(plugin, new Vector3f((float) rotationAxis.getX(), (float) rotationAxis.getY(), (float) rotationAxis.getZ())));
        bd.setMetadata("timbr_fall_direction", new FixedMetadataValue(plugin, new Vector3f((float) fallDirection.getX(), 0.0f, (float) fallDirection.getZ())));
        bd.setMetadata("timbr_slide_distance", new FixedMetadataValue(plugin, slideDistance));
        bd.setMetadata("timbr_max_tilt", new FixedMetadataValue(plugin, maxTilt));
        bd.setMetadata("timbr_duration", new FixedMetadataValue(plugin, duration));
        bd.setMetadata("timbr_ticks", new FixedMetadataValue(plugin, 0));
        bd.setMetadata("timbr_height_factor", new FixedMetadataValue(plugin, heightFactor));
        bd.setMetadata("timbr_sway_phase", new FixedMetadataValue(plugin, swayPhase));
        bd.setMetadata("timbr_sway_strength", new FixedMetadataValue(plugin, swayStrength));
        bd.setMetadata("timbr_drops", new FixedMetadataValue(plugin, new ArrayList<>(drops)));
        bd.setMetadata("timbr_player_breakable", new FixedMetadataValue(plugin, true));

        activeDisplays.computeIfAbsent(animationId, k -> new ArrayList<>()).add(bd);
    }

    /**
     * One timer per animation id, first run one tick after scheduling and then every tick. The
     * config passed here is the one every pass uses. The task ends itself once the id's list is
     * gone or empty.
     */
    private void startTrackingTask(UUID animationId, AnimationConfig config) {
        if (trackingTasks.containsKey(animationId)) return;

        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {
                List<BlockDisplay> displays = activeDisplays.get(animationId);
                if (displays == null || displays.isEmpty()) {
                    trackingTasks.remove(animationId);
                    cancel();
                    return;
                }
                processDisplays(displays, animationId, config);
            }
        };

        task.runTaskTimer(plugin, 1L, 1L);
        trackingTasks.put(animationId, task);
    }

    /**
     * One pass over an animation's displays. Dead or invalid ones are dropped, laydown displays
     * are told apart by their marker metadata, and the rest are treated as falling. Once the list
     * is empty, the map entry is removed and the task cancelled. Resting laydown displays stay in
     * the list, so the task keeps running until they are broken or otherwise removed.
     */
    private void processDisplays(List<BlockDisplay> displays, UUID animationId, AnimationConfig config) {
        boolean showLeafParticles = config.leafParticles;
        boolean showTrunkDust = config.trunkDustTrails;
        boolean showParticles = config.showParticles;
        double particleDensity = config.particleDensity;
        // Read once per pass, so all displays compare against the same instant.
        long now = System.currentTimeMillis();

        Iterator<BlockDisplay> iterator = displays.iterator();
        while (iterator.hasNext()) {
            BlockDisplay bd = iterator.next();
            if (!bd.isValid() || bd.isDead()) {
                iterator.remove();
                continue;
            }

            if (bd.hasMetadata("timbr_laydown")) {
                processLaydownDisplay(bd, iterator, showParticles, showLeafParticles, showTrunkDust, particleDensity, config);
                continue;
            }

            processFallingDisplay(bd, iterator, showParticles, showLeafParticles, showTrunkDust, particleDensity, now, config);
        }

        if (displays.isEmpty()) {
            activeDisplays.remove(animationId);
            BukkitRunnable task = trackingTasks.remove(animationId);
            if (task != null) task.cancel();
        }
    }

    /**
     * Advances one falling display by a tick. It lands on the first of three conditions: more than
     * 7000 ms since spawn, the tick count reaching its duration, or, past 12% progress, a solid or
     * water block under its projected centre. Landing releases the drops and removes the display
     * from both the world and the list.
     */
    private void processFallingDisplay(BlockDisplay bd, Iterator<BlockDisplay> iterator,
                                       boolean showParticles, boolean showLeafParticles,
                                       boolean showTrunkDust, double particleDensity,
                                       long now, AnimationConfig config) {
        String typeName = getStringMetadata(bd, "timbr_type", "");
        Material mat = Material.getMaterial(typeName);
        boolean isLeaf = mat != null && TreeDetector.isAnyLeaf(mat);

        long spawnTime = getLongMetadata(bd, "timbr_spawn_time", now);
        Vector3f offsetPivot = getVectorMetadata(bd, "timbr_offset_pivot");
        Vector3f rotationAxis = getVectorMetadata(bd, "timbr_axis");
        Vector3f fallDirection = getVectorMetadata(bd, "timbr_fall_direction");
        int duration = getIntMetadata(bd, "timbr_duration", 30);
        int delayTicks = getIntMetadata(bd, "timbr_delay", 0);
        // Incremented and stored before any landing check, so the counter moves even on the
        // landing tick.
        int ticks = getIntMetadata(bd, "timbr_ticks", 0) + 1;
        double maxTilt = getDoubleMetadata(bd, "timbr_max_tilt", Math.toRadians(96.0D));
        double heightFactor = getDoubleMetadata(bd, "timbr_height_factor", 0.0D);
        float swayPhase = getFloatMetadata(bd, "timbr_sway_phase", 0.0F);
        float swayStrength = getFloatMetadata(bd, "timbr_sway_strength", 0.0F);

        bd.setMetadata("timbr_ticks", new FixedMetadataValue(plugin, ticks));

        boolean shouldLand = false;
        if (now - spawnTime > 7_000L) {
            shouldLand = true;
        } else if (ticks >= duration) {
            shouldLand = true;
        } else if (offsetPivot != null && rotationAxis != null) {
            // Progress counts only ticks after the leaf delay. Example: duration 30, delay 6, tick
            // 18 gives 12 / 24 = 0.5.
            int activeTicks = Math.max(0, ticks - delayTicks);
            int activeDuration = Math.max(1, duration - delayTicks);
            double progress = clamp((double) activeTicks / activeDuration, 0.0D, 1.0D);
            double easedProgress = easeFallingProgress(progress, config);
            double theta = maxTilt * easedProgress;

            Quaternionf rotation = new Quaternionf().rotationAxis(
                    (float) theta,
                    rotationAxis.x,
                    rotationAxis.y,
                    rotationAxis.z
            );

            applySway(rotation, fallDirection, ticks, progress, heightFactor, swayPhase, swayStrength);

            // Rotating the pivot offset and subtracting the original gives how far the block's
            // corner moves as it turns about the pivot.
            Vector3f translation = new Vector3f(offsetPivot).rotate(rotation).sub(offsetPivot);
            // Sag lowers the block on top of the rotation.
            translation.y += calculateSag(progress, heightFactor, isLeaf);

            Location targetLoc = bd.getLocation().add(translation.x, translation.y, translation.z);
            Location targetCenter = targetLoc.clone().add(0.5D, 0.5D, 0.5D);

            // Collision is ignored for the first 12% of progress, so during the opening of the
            // tilt only the time and tick limits can end the fall.
            if (progress > 0.12D) {
                Block targetBlock = targetCenter.getBlock();
                if (targetBlock.getType().isSolid() || targetBlock.getType() == Material.WATER) {
                    shouldLand = true;
                }
            }

            // On a landing tick the previous transformation is kept; handleLanding reads that last
            // translation to place the drops.
            if (!shouldLand) {
                bd.setTransformation(new Transformation(
                        translation,
                        rotation,
                        new Vector3f(FULL_BLOCK_SCALE, FULL_BLOCK_SCALE, FULL_BLOCK_SCALE),
                        new Quaternionf()
                ));

                if (showParticles) {
                    if (showLeafParticles && isLeaf && mat != null) {
                        spawnLeafTrail(bd, mat, targetCenter, ticks, particleDensity);
                    } else if (showTrunkDust && mat != null) {
                        spawnTrunkDust(bd, mat, targetCenter, progress, ticks, particleDensity);
                    }
                }
            }
        }

        if (shouldLand) {
            handleLanding(bd, config);
            iterator.remove();
        }
    }

    /**
     * Advances one laydown display. Unlike the falling path, there is no delay or collision. On
     * the last tick it snaps to the exact quarter turn and full slide, marks itself resting and
     * triggers the once-per-animation impact.
     */
    private void processLaydownDisplay(BlockDisplay bd, Iterator<BlockDisplay> iterator,
                                       boolean showParticles, boolean showLeafParticles,
                                       boolean showTrunkDust, double particleDensity,
                                       AnimationConfig config) {
        boolean resting = getBooleanMetadata(bd, "timbr_laydown_resting", false);
        if (resting) return;

        int ticks = getIntMetadata(bd, "timbr_ticks", 0) + 1;
        bd.setMetadata("timbr_ticks", new FixedMetadataValue(plugin, ticks));

        int duration = getIntMetadata(bd, "timbr_duration", 30);
        Vector3f offsetPivot = getVectorMetadata(bd, "timbr_offset_pivot");
        Vector3f restOffset = getVectorMetadata(bd, "timbr_rest_offset");
        Vector3f rotationAxis = getVectorMetadata(bd, "timbr_axis");
        Vector3f fallDirection = getVectorMetadata(bd, "timbr_fall_direction");
        double heightFactor = getDoubleMetadata(bd, "timbr_height_factor", 0.0D);
        float swayPhase = getFloatMetadata(bd, "timbr_sway_phase", 0.0F);
        float swayStrength = getFloatMetadata(bd, "timbr_sway_strength", 0.0F);
        Material mat = Material.getMaterial(getStringMetadata(bd, "timbr_type", ""));
        boolean isLeaf = mat != null && TreeDetector.isAnyLeaf(mat);

        // Example: duration 46, tick 23 gives progress 0.5.
        double progress = clamp((double) ticks / duration, 0.0D, 1.0D);
        double eased = easeFallingProgress(progress, config);
        double theta = HALF_PI * eased;

        Quaternionf rotation = new Quaternionf().rotationAxis(
                (float) theta,
                rotationAxis.x,
                rotationAxis.y,
                rotationAxis.z
        );

        applySway(rotation, fallDirection, ticks, progress, heightFactor, swayPhase, swayStrength);

        Vector3f rotatedOffset = new Vector3f(offsetPivot).rotate(rotation);
        Vector3f translation = new Vector3f(rotatedOffset).sub(offsetPivot);

        double slideDistance = getDoubleMetadata(bd, "timbr_slide_distance", 0.0D);
        // The slide runs 20% ahead of the turn and is complete at progress 1/1.2 ≈ 0.83.
        double slideProgress = Math.min(1.0D, progress * 1.2D);
        translation.add(
                (float) (fallDirection.x * slideDistance * slideProgress),
                (float) (fallDirection.y * slideDistance * slideProgress),
                (float) (fallDirection.z * slideDistance * slideProgress)
        );

        // Projected centre, used for trail particles and, on the final tick, as the impact
        // location.
        Location targetCenter = bd.getLocation().add(translation.x + 0.5D, translation.y + 0.5D, translation.z + 0.5D);

        if (showParticles) {
            if (isLeaf && showLeafParticles && mat != null) {
                spawnLeafTrail(bd, mat, targetCenter, ticks, particleDensity);
            } else if (showTrunkDust && mat != null) {
                spawnTrunkDust(bd, mat, targetCenter, progress, ticks, particleDensity);
            }
        }

        // The centre correction keeps the block turning about its centre, so it matches the
        // centre-based offsets above.
        if (ticks < duration) {
            bd.setTransformation(new Transformation(
                    translation.add(centreCorrection(rotation)),
                    rotation,
                    new Vector3f(FULL_BLOCK_SCALE, FULL_BLOCK_SCALE, FULL_BLOCK_SCALE),
                    new Quaternionf()
            ));
            return;
        }

        // The final pose is rebuilt from the exact quarter turn rather than the last eased value,
        // so every block ends fully laid down with the full slide.
        Quaternionf finalRotation = new Quaternionf().rotationAxis(
                (float) HALF_PI,
                rotationAxis.x,
                rotationAxis.y,
                rotationAxis.z
        );
        Vector3f finalOffset = new Vector3f(offsetPivot).rotate(finalRotation);
        Vector3f finalTranslation = new Vector3f(finalOffset).sub(offsetPivot);
        finalTranslation.add(
                (float) (fallDirection.x * slideDistance),
                (float) (fallDirection.y * slideDistance),
                (float) (fallDirection.z * slideDistance)
        );

        bd.setTransformation(new Transformation(
                finalTranslation.add(centreCorrection(finalRotation)),
                finalRotation,
                new Vector3f(FULL_BLOCK_SCALE, FULL_BLOCK_SCALE, FULL_BLOCK_SCALE),
                new Quaternionf()
        ));

        bd.setMetadata("timbr_laydown_resting", new FixedMetadataValue(plugin, true));
        // OAK_LOG supplies the dust texture when the stored type name no longer resolves to a
        // material.
        playLaydownImpactOnce(bd, targetCenter, mat != null ? mat : Material.OAK_LOG, config);
    }

    /**
     * Plays the laydown impact: two low wood sounds, then an expanding ring of dust. Because the
     * add to impactedAnimations is checked, only the first display of a group to reach rest gets
     * past it. The sounds play even when particles are off.
     */
    private void playLaydownImpactOnce(BlockDisplay bd, Location impactLoc, Material mat, AnimationConfig config) {
        if (!config.impactShockwave) return;

        UUID groupId = getUuidMetadata(bd, "timbr_group_id");
        if (groupId == null) return;

        if (!impactedAnimations.add(groupId)) return;

        int totalBlocks = getIntMetadata(bd, "timbr_total_blocks", 1);

        if (config.playSound) {
            impactLoc.getWorld().playSound(impactLoc, Sound.BLOCK_WOOD_FALL, 0.95F, 0.62F);
            impactLoc.getWorld().playSound(impactLoc, Sound.BLOCK_WOOD_BREAK, 0.65F, 0.55F);
        }

        if (!config.showParticles) return;

        World world = impactLoc.getWorld();
        // Two pulses, one more per 35 blocks, up to five. Example: 100 blocks gives 2 + 2 = 4.
        int pulses = Math.min(5, Math.max(2, 2 + totalBlocks / 35));

        new BukkitRunnable() {
            private int pulse = 0;

            @Override
            public void run() {
                if (pulse >= pulses) {
                    cancel();
                    return;
                }

                // Each pulse, two ticks apart, widens the ring by 0.55 and adds five points. Pulse
                // 3 gives radius 2.4 with 25 points.
                double radius = 0.75D + pulse * 0.55D;
                int points = 10 + pulse * 5;
                for (int i = 0; i < points; i++) {
                    double angle = (Math.PI * 2.0D * i) / points;
                    Location ringLoc = impactLoc.clone().add(
                            Math.cos(angle) * radius + 0.5D,
                            0.12D,
                            Math.sin(angle) * radius + 0.5D
                    );
                    world.spawnParticle(Particle.BLOCK_DUST, ringLoc, 1, 0.04D, 0.02D, 0.04D, 0.02D,
                            mat.createBlockData());
                }

                world.spawnParticle(Particle.CLOUD, impactLoc.clone().add(0.5D, 0.18D, 0.5D), 2,
                        radius * 0.15D, 0.03D, radius * 0.15D, 0.01D);
                pulse++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Lands a falling display: its drops and effects go to its location plus the current
     * translation, then it is removed. That point ignores the rotation, so it sits near the
     * block's corner, not its shown centre.
     */
    private void handleLanding(BlockDisplay bd, AnimationConfig config) {
        if (!bd.isValid()) return;

        Vector3f currentTrans = bd.getTransformation().getTranslation();
        Location loc = bd.getLocation().add(currentTrans.x, currentTrans.y, currentTrans.z);

        // Drops are read from metadata before remove() discards the entity.
        spawnDrops(bd, loc);

        String typeName = getStringMetadata(bd, "timbr_type", "");
        Material mat = Material.getMaterial(typeName);

        if (mat != null) {
            playLandingEffects(bd, loc, mat, config);
        }

        bd.remove();
    }

    private void fallbackInstantBreak(AnimationContext context) {
        for (Block block : context.allBlocks) {
            block.breakNaturally(context.tool);
        }
    }

    /**
     * Opening effects at the pivot: a burst of dust and crit particles, then three creaks on a
     * timer. Example dust count: 60 blocks gives 8 + 12 = 20, and any count of 110 or more hits
     * the cap of 30.
     */
    private void playStartEffects(AnimationContext context) {
        if (!context.config.showParticles && !context.config.playSound) return;

        Location pivotLoc = context.pivotLocation.clone();
        Material baseMaterial = context.baseBlock.getType();
        int blockCount = context.allBlocks.size();

        if (context.config.showParticles) {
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
            pivotLoc.getWorld().spawnParticle(
                    Particle.CRIT,
                    pivotLoc.clone().add(0.0D, 0.55D, 0.0D),
                    5,
                    0.25D,
                    0.2D,
                    0.25D,
                    0.02D
            );
        }

        if (context.config.playSound && context.config.trunkCrackSounds) {
            // The creaks are spread over the fall. Example: baseDuration 30 gives a 6-tick gap,
            // with pitches 0.72, 0.80 and 0.88; the third creak adds the door-break sound.
            long interval = Math.max(3L, context.baseDuration / 5L);

            new BukkitRunnable() {
                private int pulse = 0;

                @Override
                public void run() {
                    if (pulse >= 3) {
                        cancel();
                        return;
                    }

                    float pitch = 0.72F + pulse * 0.08F;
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
     * Logs never wait. A leaf waits at least one tick, plus up to leafDragTicks scaled by height
     * and a random roll. Example: 8 ticks, height 0.5, roll 0.5 gives 1 + round(2.0) = 3.
     */
    private int calculateBlockDelay(boolean leaf, double heightFactor, AnimationConfig config) {
        if (!leaf) return 0;

        int maxDelay = Math.max(0, config.leafDragTicks);
        if (maxDelay == 0) return 0;

        return 1 + (int) Math.round(maxDelay * heightFactor * random.nextDouble());
    }

    private int getInterpolationTicks(AnimationConfig config) {
        return Math.max(1, Math.min(5, config.smoothness));
    }

    /**
     * 1 − cos(p·π/2) starts slowly and speeds up, like something falling under gravity, and ends
     * at 1. Raising it to gravityCurve (at least 1) slows the start further. Example: p = 0.5
     * gives 0.293, or 0.086 with curve 2.
     */
    private double easeFallingProgress(double progress, AnimationConfig config) {
        double gravityCurve = Math.max(1.0D, config.gravityCurve);
        double eased = 1.0D - Math.cos(clamp(progress, 0.0D, 1.0D) * HALF_PI);
        return Math.pow(eased, gravityCurve);
    }

    /**
     * Changes rotation in place. A sine wobble about the vertical axis, about 0.32 rad of phase
     * per tick, is shaped by sin(p·π), so it is zero at the start and end and strongest halfway. A
     * smaller bend about the fall direction follows it. It does nothing when strength is zero or
     * progress is outside the open range (0, 1).
     */
    private void applySway(Quaternionf rotation, Vector3f fallDirection, int ticks, double progress,
                           double heightFactor, float phase, float strength) {
        if (strength <= 0.0F || progress <= 0.0D || progress >= 1.0D) return;

        double envelope = Math.sin(progress * Math.PI);
        float sway = (float) (Math.sin(ticks * 0.32D + phase) * strength * envelope);
        rotation.rotateAxis(sway, 0.0F, 1.0F, 0.0F);

        // The bend is skipped when the fall direction has no usable horizontal part.
        if (fallDirection != null && (fallDirection.x * fallDirection.x + fallDirection.z * fallDirection.z) > 0.001F) {
            float flex = (float) (sway * 0.45F * (0.4F + heightFactor));
            rotation.rotateAxis(flex, fallDirection.x, 0.0F, fallDirection.z);
        }
    }

    /**
     * Downward droop that grows with progress and height. Leaves droop more. Example: heightFactor
     * 1 at full progress gives −0.08 for a leaf and −0.035 for a log.
     */
    private float calculateSag(double progress, double heightFactor, boolean leaf) {
        if (progress <= 0.0D) return 0.0F;

        double sag = Math.sin(progress * HALF_PI) * heightFactor * (leaf ? 0.08D : 0.035D);
        return (float) -sag;
    }

    private void spawnLeafTrail(BlockDisplay bd, Material mat, Location center, int ticks, double density) {
        // Every third tick at most, and then only when a roll passes. A density of 1 or more
        // passes every time.
        if (ticks % 3 != 0 || random.nextDouble() > density) return;

        Particle particle = chooseLeafParticle(mat);

        bd.getWorld().spawnParticle(
                particle,
                center,
                1,
                0.22D,
                0.22D,
                0.22D,
                0.0D
        );
    }

    /**
     * Particles are looked up by name, so one missing from the running API falls through to the
     * next choice instead of failing. Cherry and nether-wart blocks get their own particles;
     * everything else gets FALLING_NECTAR when it exists.
     */
    private Particle chooseLeafParticle(Material mat) {
        try {
            if (mat == Material.CHERRY_LEAVES) {
                return Particle.valueOf("CHERRY_LEAVES");
            }
        } catch (IllegalArgumentException ignored) {
        }
        try {
            if (mat == Material.NETHER_WART_BLOCK) {
                return Particle.valueOf("CRIMSON_SPORE");
            }
            if (mat == Material.WARPED_WART_BLOCK) {
                return Particle.valueOf("WARPED_SPORE");
            }
        } catch (IllegalArgumentException ignored) {
        }
        try {
            return Particle.valueOf("FALLING_NECTAR");
        } catch (IllegalArgumentException | NoSuchFieldError ignored) {
            return Particle.FALLING_DUST;
        }
    }

    private void spawnTrunkDust(BlockDisplay bd, Material mat, Location center, double progress, int ticks, double density) {
        // Dust starts only after 22% progress, on every fifth tick, and at under half the leaf
        // trail's chance.
        if (progress < 0.22D || ticks % 5 != 0 || random.nextDouble() > density * 0.45D) return;

        bd.getWorld().spawnParticle(
                Particle.BLOCK_DUST,
                center,
                1,
                0.16D,
                0.16D,
                0.16D,
                0.03D,
                mat.createBlockData()
        );
    }

    /**
     * Dust plays for every landing block. Sound plays only for leaves whose index is a multiple of
     * 6 and logs whose index is a multiple of 4. Since indexes follow height order, the sounds are
     * spread through the tree.
     */
    private void playLandingEffects(BlockDisplay bd, Location loc, Material mat, AnimationConfig config) {
        boolean showParticles = config.showParticles;
        boolean playSound = config.playSound;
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

        // The first landing block of the group carries the shockwave; later calls for the same id
        // return at once.
        triggerImpactShockwaveOnce(bd, loc, mat, config);
    }

    /**
     * Shockwave for the falling path. It shares impactedAnimations with playLaydownImpactOnce, so
     * each animation id gets at most one shockwave from either path.
     */
    private void triggerImpactShockwaveOnce(BlockDisplay bd, Location impactLoc, Material mat, AnimationConfig config) {
        if (!config.impactShockwave) return;

        UUID groupId = getUuidMetadata(bd, "timbr_group_id");
        if (groupId == null) return;

        if (!impactedAnimations.add(groupId)) return;

        int totalBlocks = getIntMetadata(bd, "timbr_total_blocks", 1);

        if (config.playSound) {
            impactLoc.getWorld().playSound(impactLoc, Sound.BLOCK_WOOD_FALL, 0.95F, 0.62F);
            impactLoc.getWorld().playSound(impactLoc, Sound.BLOCK_WOOD_BREAK, 0.65F, 0.55F);
        }

        if (!config.showParticles) return;

        World world = impactLoc.getWorld();
        int pulses = Math.min(5, Math.max(2, 2 + totalBlocks / 35));

        new BukkitRunnable() {
            private int pulse = 0;

            @Override
            public void run() {
                if (pulse >= pulses) {
                    cancel();
                    return;
                }

                double radius = 0.75D + pulse * 0.55D;
                int points = 10 + pulse * 5;
                for (int i = 0; i < points; i++) {
                    double angle = (Math.PI * 2.0D * i) / points;
                    Location ringLoc = impactLoc.clone().add(
                            Math.cos(angle) * radius + 0.5D,
                            0.12D,
                            Math.sin(angle) * radius + 0.5D
                    );
                    world.spawnParticle(Particle.BLOCK_DUST, ringLoc, 1, 0.04D, 0.02D, 0.04D, 0.02D,
                            mat.createBlockData());
                }

                world.spawnParticle(Particle.CLOUD, impactLoc.clone().add(0.5D, 0.18D, 0.5D), 2,
                        radius * 0.15D, 0.03D, radius * 0.15D, 0.01D);
                pulse++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Releases the items stored on a display at loc. It does nothing when the metadata is missing
     * or not a list, and it skips null and air stacks.
     */
    private void spawnDrops(Entity entity, Location loc) {
        if (!entity.hasMetadata("timbr_drops")) return;

        // Only the first metadata value under the key is read, and all the helpers below follow
        // this rule.
        Object obj = entity.getMetadata("timbr_drops").get(0).value();
        if (!(obj instanceof List<?>)) return;

        @SuppressWarnings("unchecked")
        List<ItemStack> drops = (List<ItemStack>) obj;

        for (ItemStack drop : drops) {
            if (drop != null && drop.getType() != Material.AIR) {
                loc.getWorld().dropItemNaturally(loc, drop);
            }
        }
    }

    /**
     * A display turns about its corner, its location, while the laydown offsets are measured to
     * block centres: this added to the translation moves the turn back onto the block's centre.
     */
    private Vector3f centreCorrection(Quaternionf rotation) {
        return new Vector3f(0.5F).sub(new Vector3f(0.5F).rotate(rotation));
    }

    /**
     * The centre of the block as the display shows it: its location moved by the translation and
     * by the turned half-block offset from its corner.
     */
    private Location visualCentre(BlockDisplay bd) {
        Transformation transformation = bd.getTransformation();
        Vector3f centre = new Vector3f(0.5F).rotate(transformation.getLeftRotation()).add(transformation.getTranslation());
        return bd.getLocation().add(centre.x, centre.y, centre.z);
    }

    /**
     * No translation, no rotation, unit scale: the display looks exactly like the block it
     * replaced.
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
     * Any stored Number is converted. Missing keys or other types give the fallback rather than
     * throwing.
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
     * Returns a copy, because callers rotate and add to the result in place and would otherwise
     * change the stored metadata. Returns null when the key is missing or holds another type.
     */
    private Vector3f getVectorMetadata(Entity entity, String key) {
        if (!entity.hasMetadata(key)) return null;

        Object value = entity.getMetadata(key).get(0).value();
        if (value instanceof Vector3f) {
            return new Vector3f((Vector3f) value);
        }
        if (value instanceof Vector bukkitVector) {
            return new Vector3f(
                    (float) bukkitVector.getX(),
                    (float) bukkitVector.getY(),
                    (float) bukkitVector.getZ()
            );
        }
        return null;
    }

    /**
     * Null when the key is missing, empty or not a valid UUID string, which makes the shockwave
     * methods skip.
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

    /**
     * Breaks one laydown display at the player's hand, but only once it is resting and flagged
     * breakable. Drops, dust and a break sound appear at its shown centre. The removed display
     * becomes invalid, so the next tracking pass drops it from its list.
     */
    public void handleLaydownPlayerBreak(Player player, BlockDisplay bd) {
        if (player == null || bd == null) return;
        if (!bd.isValid()) return;
        if (!getBooleanMetadata(bd, "timbr_laydown_resting", false)) return;
        if (!getBooleanMetadata(bd, "timbr_player_breakable", false)) return;
        if (!bd.isValid()) return;

        Location dropLocation = visualCentre(bd);
        String typeName = getStringMetadata(bd, "timbr_type", "");
        Material material = Material.getMaterial(typeName);
        spawnDrops(bd, dropLocation);

        if (material != null) {
            World world = dropLocation.getWorld();
            if (world != null) {
                boolean leaf = TreeDetector.isAnyLeaf(material);
                world.spawnParticle(
                        Particle.BLOCK_DUST,
                        dropLocation,
                        leaf ? 4 : 7,
                        0.18D,
                        0.13D,
                        0.18D,
                        0.05D,
                        material.createBlockData()
                );
                world.playSound(
                        dropLocation,
                        leaf ? Sound.BLOCK_GRASS_BREAK : Sound.BLOCK_WOOD_BREAK,
                        0.70F,
                        leaf ? 1.0F : 0.85F
                );
            }
        }

        bd.remove();
    }

    /**
     * Removes all displays, dropping the items they hold where they are shown (they are their
     * only copy, as when the server stops), and resets the once-per-group shockwave guard.
     */
    public void cleanup() {
        for (List<BlockDisplay> displays : activeDisplays.values()) {
            for (BlockDisplay bd : displays) {
                if (!bd.isValid()) continue;
                // Drops are released before removal, because the removed entity would take its
                // stored items with it.
                spawnDrops(bd, visualCentre(bd));
                bd.remove();
            }
        }
        activeDisplays.clear();

        // Running timers are stopped after the displays are gone; a pass that fired before this
        // point would see only invalid displays.
        for (BukkitRunnable task : trackingTasks.values()) {
            task.cancel();
        }
        trackingTasks.clear();
        // Clearing this lets a reused animation id play its shockwave again.
        impactedAnimations.clear();
    }
}
