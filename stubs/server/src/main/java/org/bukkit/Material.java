// Stand-in for the Paper server API (not the real server): the materials the plugin and a plain world need.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Only these constants exist, so getMaterial returns null for names such as OAK_PLANKS that Paper
 * knows.
 */
public enum Material {
    AIR(Kind.AIR), CAVE_AIR(Kind.AIR), WATER(Kind.LIQUID),
    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, BEDROCK,

    OAK_LOG, OAK_WOOD, STRIPPED_OAK_LOG, STRIPPED_OAK_WOOD, OAK_LEAVES,
    SPRUCE_LOG, SPRUCE_WOOD, STRIPPED_SPRUCE_LOG, STRIPPED_SPRUCE_WOOD, SPRUCE_LEAVES,
    BIRCH_LOG, BIRCH_WOOD, STRIPPED_BIRCH_LOG, STRIPPED_BIRCH_WOOD, BIRCH_LEAVES,
    JUNGLE_LOG, JUNGLE_WOOD, STRIPPED_JUNGLE_LOG, STRIPPED_JUNGLE_WOOD, JUNGLE_LEAVES,
    ACACIA_LOG, ACACIA_WOOD, STRIPPED_ACACIA_LOG, STRIPPED_ACACIA_WOOD, ACACIA_LEAVES,
    DARK_OAK_LOG, DARK_OAK_WOOD, STRIPPED_DARK_OAK_LOG, STRIPPED_DARK_OAK_WOOD, DARK_OAK_LEAVES,
    MANGROVE_LOG, MANGROVE_WOOD, STRIPPED_MANGROVE_LOG, STRIPPED_MANGROVE_WOOD, MANGROVE_LEAVES,
    CHERRY_LOG, CHERRY_WOOD, STRIPPED_CHERRY_LOG, STRIPPED_CHERRY_WOOD, CHERRY_LEAVES,
    CRIMSON_STEM, CRIMSON_HYPHAE, STRIPPED_CRIMSON_STEM, STRIPPED_CRIMSON_HYPHAE, NETHER_WART_BLOCK,
    WARPED_STEM, WARPED_HYPHAE, STRIPPED_WARPED_STEM, STRIPPED_WARPED_HYPHAE, WARPED_WART_BLOCK,
    AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES,
    MUSHROOM_STEM, BROWN_MUSHROOM_BLOCK, RED_MUSHROOM_BLOCK,

    WOODEN_AXE(59), STONE_AXE(131), IRON_AXE(250), GOLDEN_AXE(32), DIAMOND_AXE(1561), NETHERITE_AXE(2031),
    STICK(Kind.ITEM);

    private enum Kind { AIR, LIQUID, BLOCK, ITEM }

    private final Kind kind;
    private final short maxDurability;

    Material() {
        this(Kind.BLOCK);
    }

    Material(Kind kind) {
        this.kind = kind;
        this.maxDurability = 0;
    }

    Material(int maxDurability) {
        this.kind = Kind.ITEM;
        this.maxDurability = (short) maxDurability;
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }

    /** Blocks that entities stand on and that stop a fall; air, water and items are not. */
    public boolean isSolid() {
        return kind == Kind.BLOCK;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }

    /** The material of that exact name, or null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
