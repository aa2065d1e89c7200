// Stand-in for the Paper server API (not the real server): the sounds the plugin names.
package org.bukkit;

public enum Sound {
    BLOCK_GRASS_BREAK, BLOCK_WOOD_BREAK, BLOCK_WOOD_FALL, BLOCK_WOOD_HIT, ENTITY_ZOMBIE_BREAK_WOODEN_DOOR,
    ENTITY_ITEM_BREAK
}
