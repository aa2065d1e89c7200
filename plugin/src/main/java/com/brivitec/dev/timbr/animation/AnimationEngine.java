package com.brivitec.dev.timbr.animation;

import com.brivitec.dev.timbr.TreeCapitator;
import com.brivitec.dev.timbr.TreeDetector;
import com.brivitec.dev.timbr.placeholder.TimbrPlaceholderExpansion;
import com.brivitec.dev.timbr.scheduler.SchedulerTask;
import com.brivitec.dev.timbr.scheduler.SchedulerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Main engine for managing tree fall animations.
 * Coordinates between BlockDisplayAnimator and FallingBlockAnimator based on Block Display support and config.
 */
public final class AnimationEngine {
    private final Plugin plugin;
    private final TreeCapitator treeCapitator;
    private final BlockDisplayAnimator blockDisplayAnimator;
    private final FallingBlockAnimator fallingBlockAnimator;
    private final AnimationFeedback feedback;
    
    // Track active animations for cleanup
    private final ConcurrentHashMap<UUID, AnimationContext> activeAnimations = new ConcurrentHashMap<>();
    
    // Track progress tracking tasks
    private final ConcurrentHashMap<UUID, SchedulerTask> progressTasks = new ConcurrentHashMap<>();

    public AnimationEngine(Plugin plugin) {
        this.plugin = plugin;
        this.treeCapitator = (TreeCapitator) plugin;
        // Only made where display entities exist: elsewhere the class cannot be linked.
        this.blockDisplayAnimator = treeCapitator.useBlockDisplays() ? new BlockDisplayAnimator(plugin) : null;
        this.fallingBlockAnimator = new FallingBlockAnimator(plugin);
        this.feedback = new AnimationFeedback(plugin);
    }

    /**
     * Starts a tree fall animation.
     * Chooses animation mode based on fell mode and Block Display API support.
     */
    public void animateFall(Player player, Block baseBlock, Set<Block> logs, Set<Block> leaves, ItemStack tool) {
        if (logs.isEmpty()) {
            return;
        }

        // Config is rebuilt on every fell so reloaded settings apply to the next tree; a bad enum
        // value throws here.
        AnimationConfig config = new AnimationConfig(treeCapitator);

        // Animation disabled - break immediately
        if (!config.enabled) {
            instantBreak(logs, leaves, tool);
            return;
        }

        // Combine all blocks
        List<Block> allBlocks = new ArrayList<>(logs);
        allBlocks.addAll(leaves);

        // Sort blocks by height (bottom first)
        allBlocks.sort((a, b) -> Integer.compare(a.getY(), b.getY()));

        // Calculate fall direction based on config
        Vector fallDirection = resolveFallDirection(player, baseBlock, allBlocks, config);
        
        // Calculate rotation axis (perpendicular to fall direction, pointing to the left of it)
        Vector rotationAxis = new Vector(fallDirection.getZ(), 0, -fallDirection.getX());
        // A zero-length fall direction cannot be normalised, so a fixed axis is used instead.
        if (rotationAxis.lengthSquared() < 0.001) {
            rotationAxis = new Vector(0, 0, -1); // fallback: negative Z
        } else {
            rotationAxis.normalize();
        }

        // Calculate pivot location (bottom of the tree)
        Location pivotLoc = baseBlock.getLocation().add(0.5, 0, 0.5);

        // Calculate tree height
        int tallestHeight = findTallestHeight(baseBlock, allBlocks);

        // Calculate animation duration based on tree size and fall speed
        int baseDuration = calculateFallDuration(tallestHeight, allBlocks.size(), config.fallSpeed);

        // Create animation context
        UUID animationId = UUID.randomUUID();
        AnimationContext context = new AnimationContext(
                animationId,
                player,
                baseBlock,
                allBlocks,
                config,
                fallDirection,
                rotationAxis,
                pivotLoc,
                tallestHeight,
                baseDuration,
                tool,
                logs,
                leaves
        );

        // Track the animation
        activeAnimations.put(animationId, context);
        updateActiveAnimations();

        // Start progress tracking
        startProgressTracking(context);

        // Select animation mode based on fell mode
        if (config.fellMode == AnimationConfig.FellMode.LAYDOWN) {
            // Check for clear path if required
            if (config.laydown.requireClearPath && !hasClearPath(context)) {
                // Tracking was already started above, so the fallback must cancel it as well.
                fallbackToInstant(context);
                return;
            }

            // Offload to animators
            if (treeCapitator.useBlockDisplays()) {
                blockDisplayAnimator.animateLaydown(context);
            } else {
                fallingBlockAnimator.animateLaydown(context);
            }
        } else {
            // Default: fall at the original location
            if (treeCapitator.useBlockDisplays()) {
                blockDisplayAnimator.animateFall(context);
            } else {
                fallingBlockAnimator.animateFall(context);
            }
        }
    }

    /**
     * Starts a repeating task to track and display progress.
     */
    private void startProgressTracking(AnimationContext context) {
        // Runs whatever feedback.show-actionbar says: it also takes a finished animation out of
        // activeAnimations, while AnimationFeedback itself stays silent when the action bar is off.
        Runnable progressTask = new Runnable() {
            private int lastPercent = 0;

            @Override
            public void run() {
                if (context.allBlocks == null || context.allBlocks.isEmpty()) {
                    return;
                }

                // Get current state of the context
                AnimationContext currentContext = activeAnimations.get(context.animationId);
                if (currentContext == null) return;

                int brokenCount = countBrokenBlocks(currentContext);
                int totalBlocks = context.allBlocks.size();
                
                if (totalBlocks == 0) return;

                // Integer percent truncates; e.g. 7 of 9 blocks broken gives 77.
                int percent = (int) ((double) brokenCount / totalBlocks * 100);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    feedback.onProgress(context.player, percent, context.config);
                }

                // Stop tracking if complete
                if (brokenCount >= totalBlocks || percent >= 100) {
                    feedback.onComplete(context.player, context.config);
                    activeAnimations.remove(context.animationId);
                    updateActiveAnimations();
                    SchedulerTask trackingTask = progressTasks.remove(context.animationId);
                    if (trackingTask != null) {
                        trackingTask.cancel();
                    }
                }
            }
        };

        SchedulerTask task = SchedulerUtil.runTaskTimer(plugin, progressTask, 20L, 5L);
        progressTasks.put(context.animationId, task);
    }

    /**
     * Counts how many blocks have been broken in the animation.
     */
    private int countBrokenBlocks(AnimationContext context) {
        int count = 0;
        for (Block block : context.allBlocks) {
            // A spot counts as broken once it holds no log or leaf: air, or water or a block that
            // has taken the freed spot.
            if (!TreeDetector.isAnyLog(block.getType()) && !TreeDetector.isAnyLeaf(block.getType())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks if there's a clear path for the laydown animation.
     * Detects solid blocks, water or the world floor at the resting positions.
     */
    private boolean hasClearPath(AnimationContext context) {
        if (context.allBlocks.isEmpty()) {
            return true;
        }

        Vector fallDir = context.fallDirection.clone();
        // Normalising a zero vector yields NaN components; the negated check below also takes
        // those to the fallback.
        fallDir.setY(0).normalize();
        if (!(fallDir.lengthSquared() >= 0.001)) {
            fallDir = new Vector(1, 0, 0);
        }

        // Rotation axis perpendicular to fall direction
        Vector rotationAxis = new Vector(fallDir.getZ(), 0, -fallDir.getX()).normalize();

        Location pivotLoc = context.pivotLocation;
        World world = pivotLoc.getWorld();
        if (world == null) {
            return false;
        }

        double slideDistance = context.config.laydown.slideDistance;
        boolean breakIntoGround = context.config.laydown.breakIntoGround;

        // Check each block's resting position after the fall
        for (Block block : context.allBlocks) {
            // With break-into-ground on, leaves may land inside terrain, so only logs and non-leaf
            // blocks need free landing spots.
            if (breakIntoGround && TreeDetector.isAnyLeaf(block.getType())) {
                continue; // Leaves are not checked when they may break into the ground
            }

            Location blockLoc = block.getLocation();
            double relX = blockLoc.getX() + 0.5 - pivotLoc.getX();
            double relY = blockLoc.getY() + 0.5 - pivotLoc.getY();
            double relZ = blockLoc.getZ() + 0.5 - pivotLoc.getZ();

            // Tip the offset over by 90 degrees around the rotation axis:
            // height becomes distance along the fall direction, distance along it becomes depth
            double alongFall = relX * fallDir.getX() + relZ * fallDir.getZ();
            double alongAxis = relX * rotationAxis.getX() + relZ * rotationAxis.getZ();
            double finalX = relY * fallDir.getX() + alongAxis * rotationAxis.getX();
            // Horizontal offset along the fall turns into depth below the pivot, so blocks leaning
            // forward land lower.
            double finalY = -alongFall;
            double finalZ = relY * fallDir.getZ() + alongAxis * rotationAxis.getZ();

            // Get the target location, including the slide distance
            double targetX = pivotLoc.getX() + finalX + fallDir.getX() * slideDistance;
            double targetY = pivotLoc.getY() + finalY;
            double targetZ = pivotLoc.getZ() + finalZ + fallDir.getZ() * slideDistance;

            Location checkLoc = new Location(world, targetX, targetY, targetZ);
            Block checkBlock = checkLoc.getBlock();

            // A solid block, water or the world floor at the resting location blocks the path
            if ((checkBlock.getType().isSolid() || checkBlock.getType() == Material.WATER
                    || checkBlock.getY() <= world.getMinHeight()) && !context.allBlocks.contains(checkBlock)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Falls back to instant break when laydown path is blocked.
     */
    private void fallbackToInstant(AnimationContext context) {
        // Break all blocks instantly
        for (Block block : context.allBlocks) {
            block.breakNaturally(context.tool);
        }

        // Clean up animation tracking
        activeAnimations.remove(context.animationId);
        updateActiveAnimations();
        SchedulerTask trackingTask = progressTasks.remove(context.animationId);
        if (trackingTask != null) {
            trackingTask.cancel();
        }

        // Notify feedback system
        feedback.onComplete(context.player, context.config);
    }

    /**
     * Breaks all blocks instantly without animation.
     */
    private void instantBreak(Set<Block> logs, Set<Block> leaves, ItemStack tool) {
        for (Block block : logs) {
            block.breakNaturally(tool);
        }
        for (Block block : leaves) {
            block.breakNaturally(tool);
        }
    }

    /**
     * Resolves the fall direction based on configuration.
     * 
     * Modes:
     * - PLAYER: Fall in the direction the player is facing
     * - LEAN: Use calculated tree lean (with player fallback)
     * - NATURAL: Same as LEAN
     * - RANDOM: Random direction
     */
    private Vector resolveFallDirection(Player player, Block baseBlock, List<Block> allBlocks, AnimationConfig config) {
        switch (config.directionMode) {
            case RANDOM -> {
                // Uniform angle in [0, 2pi), already unit length before normalising.
                double angle = Math.random() * Math.PI * 2;
                return new Vector(Math.cos(angle), 0, Math.sin(angle)).normalize();
            }

            case LEAN, NATURAL -> {
                // Calculate tree lean from actual block positions
                Vector treeLean = calculateTreeLean(baseBlock, allBlocks);

                // Lean under about 0.22 blocks (squared 0.05) counts as upright and drops through
                // to the player's facing.
                if (treeLean.lengthSquared() > 0.05) {
                    return treeLean.normalize();
                }
                // Fall through to player direction if tree is nearly vertical
            }

            // Reached directly for PLAYER and by fall-through from LEAN/NATURAL.
            case PLAYER -> {
                // Use the player direction below
            }
        }

        // Player fallback (default)
        Vector playerDirection = player.getLocation().getDirection().setY(0);
        if (playerDirection.lengthSquared() < 0.001) {
            return new Vector(1, 0, 0);
        }
        return playerDirection.normalize();
    }

    /**
     * Calculates the tree's lean direction based on actual block positions.
     * Uses height and leaf blocks as weighted factors.
     */
    private Vector calculateTreeLean(Block baseBlock, List<Block> allBlocks) {
        double weightedX = 0;
        double weightedZ = 0;
        double totalWeight = 0;

        Location baseCenter = baseBlock.getLocation().add(0.5, 0, 0.5);

        for (Block block : allBlocks) {
            Material type = block.getType();

            // Weight by height - upper blocks have more influence on lean direction
            double heightWeight = Math.max(0.75, (block.getY() - baseBlock.getY()) + 1.0);

            // Give leaves higher weight
            double leafBias = TreeDetector.isAnyLeaf(type) ? 1.35 : 1.0;

            double combinedWeight = heightWeight * leafBias;

            double dx = block.getX() + 0.5 - baseCenter.getX();
            double dz = block.getZ() + 0.5 - baseCenter.getZ();

            weightedX += dx * combinedWeight;
            weightedZ += dz * combinedWeight;
            totalWeight += combinedWeight;
        }

        if (totalWeight <= 0) {
            return new Vector(0, 0, 0);
        }

        return new Vector(weightedX / totalWeight, 0, weightedZ / totalWeight);
    }

    /**
     * Finds the tallest height of the tree.
     */
    private int findTallestHeight(Block baseBlock, List<Block> allBlocks) {
        // Starts at 1 so a single-layer tree still has a positive height for factors and duration.
        int tallestHeight = 1;
        for (Block block : allBlocks) {
            tallestHeight = Math.max(tallestHeight, block.getY() - baseBlock.getY());
        }
        return tallestHeight;
    }

    /**
     * Calculates animation duration based on tree height, block count, and fall speed.
     */
    private int calculateFallDuration(int tallestHeight, int blockCount, double fallSpeed) {
        double sizeBonus = Math.sqrt(Math.max(1, blockCount)) * 0.45;
        // Example: height 10, 100 blocks, speed 1.0 gives (28 + 14.5 + 4.5) = 47 ticks.
        int baseTicks = (int) Math.round((28.0 + (tallestHeight * 1.45) + sizeBonus) / fallSpeed);
        // Duration is always kept within 18..90 ticks.
        return Math.max(18, Math.min(90, baseTicks));
    }

    /**
     * Cleans up any active animations.
     */
    public void cleanup() {
        // Animators clean up first, then tracking tasks are cancelled so none sees a half-cleared
        // state.
        if (blockDisplayAnimator != null) {
            blockDisplayAnimator.cleanup();
        }
        fallingBlockAnimator.cleanup();

        // Cancel all progress tracking tasks
        for (SchedulerTask task : progressTasks.values()) {
            task.cancel();
        }
        progressTasks.clear();

        activeAnimations.clear();
        updateActiveAnimations();
    }

    /**
     * Keeps the active_animations placeholder in step with the tracked animations.
     */
    private void updateActiveAnimations() {
        TimbrPlaceholderExpansion papi = treeCapitator.getPlaceholderExpansion();
        if (papi != null) {
            papi.setActiveAnimations(activeAnimations.size());
        }
    }

    /**
     * The display animator, whose resting laydown blocks players can break (null without display entities).
     */
    public BlockDisplayAnimator getBlockDisplayAnimator() {
        return blockDisplayAnimator;
    }
}
