// Stand-in for the Paper server API (not the real server): the particles the plugin names.
package org.bukkit;

public enum Particle {
    BLOCK_DUST, CLOUD, CRIT, FALLING_DUST, FALLING_NECTAR, CHERRY_LEAVES, CRIMSON_SPORE, WARPED_SPORE
}
