/*
 * Reads the plugin's current configuration once, at construction, into immutable fields that
 * describe how a felled tree is animated. Numeric options are clamped into usable ranges, the two
 * mode strings are upper-cased and turned into enum constants, and the animation.laydown values go
 * into a nested LaydownConfig read from the same configuration object. AnimationEngine builds a
 * fresh instance on each fall, so edits to the loaded configuration take effect on the next tree.
 */
package com.brivitec.dev.timbr.animation;

import com.brivitec.dev.timbr.TreeCapitator;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Configuration for tree falling animation settings.
 * Supports instant and laydown (fall and slide) modes.
 */
public final class AnimationConfig {
    /**
     * AnimationEngine runs the laydown animators only for LAYDOWN; any other mode takes the
     * ordinary fall path.
     */
    public enum FellMode { INSTANT, LAYDOWN }
    /**
     * AnimationEngine treats LEAN and NATURAL alike, using the weighted lean of the tree and
     * falling back to the player's facing when the tree is nearly vertical.
     */
    public enum DirectionMode { PLAYER, LEAN, NATURAL, RANDOM }

    // Animation toggle
    public final boolean enabled;

    // Fell mode
    public final FellMode fellMode;

    // Direction mode
    public final DirectionMode directionMode;

    // Lifecycle limits
    public final int maxAnimatedLogs;
    public final int maxAnimatedLeaves;

    // Core falling animation
    public final double fallSpeed;
    public final int smoothness;
    public final double gravityCurve;
    public final double maxTiltDegrees;
    public final boolean windSway;
    public final double windSwayStrength;
    public final int leafDragTicks;

    // Effects
    public final boolean leafParticles;
    public final boolean trunkDustTrails;
    public final double particleDensity;
    public final boolean trunkCrackSounds;
    public final boolean impactShockwave;
    public final boolean showParticles;
    public final boolean playSound;

    // Laydown-specific settings
    public final LaydownConfig laydown;

    // Feedback
    public final boolean showActionBar;

    public AnimationConfig(TreeCapitator plugin) {
        FileConfiguration cfg = plugin.getConfig();

        // When false, AnimationEngine breaks the whole tree at once and ignores every other
        // setting here.
        this.enabled = cfg.getBoolean("animation.enabled", true);

        // Fell mode: INSTANT (traditional break) or LAYDOWN (fall and slide)
        this.fellMode = FellMode.valueOf(cfg.getString("animation.fell-mode", "INSTANT").toUpperCase());

        // Direction mode
        this.directionMode = DirectionMode.valueOf(cfg.getString("animation.direction-mode", "LEAN").toUpperCase());

        // Lifecycle limits
        this.maxAnimatedLogs = cfg.getInt("animation.max-animated-logs", 128);
        this.maxAnimatedLeaves = cfg.getInt("animation.max-animated-leaves", 150);

        // Core falling animation
        this.fallSpeed = Math.max(0.15, cfg.getDouble("animation.fall-speed", 1.0));
        // Kept within 1 to 5, so a configured 8 becomes 5 and 0 becomes 1.
        this.smoothness = Math.max(1, Math.min(5, cfg.getInt("animation.smoothness", 2)));
        this.gravityCurve = Math.max(1.0, cfg.getDouble("animation.gravity-curve", 1.35));
        // Kept within 75 to 115 degrees: 120 reads as 115 and 60 as 75.
        this.maxTiltDegrees = Math.max(75.0, Math.min(115.0, cfg.getDouble("animation.max-tilt-degrees", 96.0)));
        this.windSway = cfg.getBoolean("animation.wind-sway", true);
        // Floored at 0, so a negative strength reads as no sway.
        this.windSwayStrength = Math.max(0.0, cfg.getDouble("animation.wind-sway-strength", 0.065));
        this.leafDragTicks = Math.max(0, cfg.getInt("animation.leaf-drag-ticks", 5));
        this.leafParticles = cfg.getBoolean("animation.leaf-particles", true);
        this.trunkDustTrails = cfg.getBoolean("animation.trunk-dust-trails", true);
        // A fraction from 0 to 1; 1.5 reads as 1.0 and -0.2 as 0.0.
        this.particleDensity = Math.max(0.0, Math.min(1.0, cfg.getDouble("animation.particle-density", 0.45)));
        this.trunkCrackSounds = cfg.getBoolean("animation.trunk-crack-sounds", true);
        this.impactShockwave = cfg.getBoolean("animation.impact-shockwave", true);
        // These two come from the effects section, not the animation section.
        this.showParticles = cfg.getBoolean("effects.show-particles", true);
        this.playSound = cfg.getBoolean("effects.play-sound", true);

        // Feedback
        this.showActionBar = cfg.getBoolean("feedback.show-actionbar", true);

        // Laydown-specific settings
        this.laydown = new LaydownConfig(cfg);
    }

    /**
     * Configuration for laydown-specific settings.
     */
    public static class LaydownConfig {
        public final double fallSpeed;
        public final double slideDistance;
        public final boolean breakIntoGround;
        public final boolean requireClearPath;

        /**
         * Reads its own fall speed, separate from animation.fall-speed but with the same 0.15
         * floor, and a negative slide distance reads as 0. AnimationEngine's clear-path check uses
         * the slide distance and the break-into-ground flag.
         */
        public LaydownConfig(FileConfiguration cfg) {
            this.fallSpeed = Math.max(0.15, cfg.getDouble("animation.laydown.fall-speed", 1.0));
            this.slideDistance = Math.max(0.0, cfg.getDouble("animation.laydown.slide-distance", 1.5));
            this.breakIntoGround = cfg.getBoolean("animation.laydown.break-into-ground", true);
            this.requireClearPath = cfg.getBoolean("animation.laydown.require-clear-path", true);
        }
    }
}
