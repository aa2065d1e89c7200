/*
 * Carries the values AnimationEngine computes for one tree fall, so the animators and the progress
 * task read them from one object instead of recomputing them. The constructor stores each
 * reference as passed, so the block list, the sets, the vectors and the location are the caller's
 * own objects. The helper methods turn a block's vertical position into a height relative to the
 * base and a fraction of the tree's height.
 */
package com.brivitec.dev.timbr.animation;

import com.brivitec.dev.timbr.TreeDetector;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Context object containing all data needed for tree fall animation.
 */
public final class AnimationContext {
    public final UUID animationId;
    public final Player player;
    public final Block baseBlock;
    /**
     * Logs then leaves in AnimationEngine, sorted by Y so the lowest blocks come first.
     */
    public final List<Block> allBlocks;
    public final AnimationConfig config;
    public final Vector fallDirection;
    public final Vector rotationAxis;
    public final Location pivotLocation;
    /**
     * AnimationEngine never sets this below 1.
     */
    public final int tallestHeight;
    /**
     * Ticks, kept within 18 to 90 by AnimationEngine.
     */
    public final int baseDuration;
    public final ItemStack tool;
    public final Set<Block> logs;
    public final Set<Block> leaves;

    public AnimationContext(
            UUID animationId,
            Player player,
            Block baseBlock,
            List<Block> allBlocks,
            AnimationConfig config,
            Vector fallDirection,
            Vector rotationAxis,
            Location pivotLocation,
            int tallestHeight,
            int baseDuration,
            ItemStack tool,
            Set<Block> logs,
            Set<Block> leaves
    ) {
        this.animationId = animationId;
        this.player = player;
        this.baseBlock = baseBlock;
        this.allBlocks = allBlocks;
        this.config = config;
        this.fallDirection = fallDirection;
        this.rotationAxis = rotationAxis;
        this.pivotLocation = pivotLocation;
        this.tallestHeight = tallestHeight;
        this.baseDuration = baseDuration;
        this.tool = tool;
        this.logs = logs;
        this.leaves = leaves;
    }

    /**
     * Checks if a block is a leaf block.
     */
    public boolean isLeaf(Block block) {
        return TreeDetector.isAnyLeaf(block.getType());
    }

    /**
     * Gets the relative height from the tree base for a block.
     */
    public int getRelativeHeight(Block block) {
        // Blocks below the base read as 0 instead of a negative height.
        return Math.max(0, block.getY() - baseBlock.getY());
    }

    /**
     * Gets the height factor (0-1) for a block based on its position.
     */
    public double getHeightFactor(Block block) {
        if (tallestHeight <= 0) {
            return 0.0;
        }
        // Example: base at Y 64, block at Y 70 and tallest height 12 give 6 / 12 = 0.5; a block
        // higher than tallestHeight is capped at 1.0.
        return Math.min(1.0, (double) getRelativeHeight(block) / tallestHeight);
    }
}
