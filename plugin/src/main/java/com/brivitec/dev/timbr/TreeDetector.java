package com.brivitec.dev.timbr;

import com.brivitec.dev.timbr.trees.CustomTreesManager;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;

/**
 * Finds the logs and leaves that make up a tree.
 * All methods read the world, so they must run on the thread that owns the blocks.
 */
public final class TreeDetector {

    /** The game's leaf distance: leaves further than this from a log decay. */
    private static final int MAX_LEAF_DISTANCE = 6;

    /** Suffixes stripped from a log name to get its wood, e.g. DARK_OAK_WOOD -> DARK_OAK. */
    private static final String[] LOG_SUFFIXES = {"_LOG", "_WOOD", "_STEM", "_HYPHAE"};

    /** Face neighbours, used to spread through leaves. */
    private static final int[][] FACES = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /** Leaf types by wood name. */
    private static final Map<String, Set<Material>> WOOD_LEAVES = new HashMap<>();

    static {
        // Azalea leaves grow on oak logs
        WOOD_LEAVES.put("OAK", Collections.unmodifiableSet(EnumSet.of(
                Material.OAK_LEAVES, Material.AZALEA_LEAVES, Material.FLOWERING_AZALEA_LEAVES)));
        WOOD_LEAVES.put("SPRUCE", Collections.unmodifiableSet(EnumSet.of(Material.SPRUCE_LEAVES)));
        WOOD_LEAVES.put("BIRCH", Collections.unmodifiableSet(EnumSet.of(Material.BIRCH_LEAVES)));
        WOOD_LEAVES.put("JUNGLE", Collections.unmodifiableSet(EnumSet.of(Material.JUNGLE_LEAVES)));
        WOOD_LEAVES.put("ACACIA", Collections.unmodifiableSet(EnumSet.of(Material.ACACIA_LEAVES)));
        WOOD_LEAVES.put("DARK_OAK", Collections.unmodifiableSet(EnumSet.of(Material.DARK_OAK_LEAVES)));
        WOOD_LEAVES.put("MANGROVE", Collections.unmodifiableSet(EnumSet.of(Material.MANGROVE_LEAVES)));
        WOOD_LEAVES.put("CHERRY", Collections.unmodifiableSet(EnumSet.of(Material.CHERRY_LEAVES)));
        // Nether fungi are crowned by wart blocks
        WOOD_LEAVES.put("CRIMSON", Collections.unmodifiableSet(EnumSet.of(Material.NETHER_WART_BLOCK)));
        WOOD_LEAVES.put("WARPED", Collections.unmodifiableSet(EnumSet.of(Material.WARPED_WART_BLOCK)));
    }

    private TreeDetector() {
    }

    /**
     * Whether the material is a vanilla log or the log of a custom tree.
     *
     * @param material the block type
     * @return true for any log
     */
    public static boolean isAnyLog(Material material) {
        // A null type counts as not a log rather than raising an error.
        if (material == null) return false;
        if (Tag.LOGS.isTagged(material)) return true;
        // Vanilla logs are matched by tag first. The custom-tree lookup is reached only for
        // untagged materials, and is skipped while the plugin is disabled.
        CustomTreesManager customTrees = customTrees();
        return customTrees != null && customTrees.isCustomLog(material);
    }

    /**
     * Whether the material is a vanilla leaf, a nether wart block, or a leaf of a custom tree.
     *
     * @param material the block type
     * @return true for any leaf
     */
    public static boolean isAnyLeaf(Material material) {
        if (material == null) return false;
        if (Tag.LEAVES.isTagged(material)) return true;
        if (material == Material.NETHER_WART_BLOCK || material == Material.WARPED_WART_BLOCK) return true;

        CustomTreesManager customTrees = customTrees();
        if (customTrees == null) return false;
        // Every custom tree is scanned on each call, so the cost grows with the number of custom
        // trees.
        for (CustomTreesManager.CustomTreeData tree : customTrees.getAllCustomTrees().values()) {
            if (tree.getLeafMaterials().contains(material)) return true;
        }
        return false;
    }

    /**
     * The leaf types that grow on the given log's wood.
     *
     * @param log the log type
     * @return the matching leaf types; empty for an unknown log
     */
    public static Set<Material> getMatchingLeaves(Material log) {
        if (log == null) return Collections.emptySet();

        CustomTreesManager customTrees = customTrees();
        // A custom tree's leaves take precedence over the name-based lookup, even when the log is
        // also a vanilla log.
        if (customTrees != null && customTrees.isCustomLog(log)) {
            return customTrees.getCustomLeaves(log);
        }

        String wood = woodOf(log);
        // A name without one of the log suffixes has no wood. It gets no leaves, so a tree made of
        // it cannot pass a leaf requirement.
        if (wood == null) return Collections.emptySet();

        Set<Material> leaves = WOOD_LEAVES.get(wood);
        if (leaves != null) return leaves;

        // Woods added after this list still find their leaves by name
        Material byName = Material.getMaterial(wood + "_LEAVES");
        // A wood X that is not in the map resolves to X_LEAVES if that material exists; otherwise
        // the set is empty.
        return byName != null ? Collections.singleton(byName) : Collections.emptySet();
    }

    /**
     * Finds the logs connected to the start block and checks that they form a natural tree.
     *
     * @param start          the broken log
     * @param maxLogs        the tree size limit; the search stops at maxLogs + 1 logs
     * @param requireLeaves  whether the tree must carry leaves to count as natural
     * @param minLeaves      the leaves needed when leaves are required
     * @param leafScanRange  how far from each log leaves are counted
     * @param breakDownwards whether logs below the start block are included
     * @return the logs found and whether the tree is natural
     */
    public static TreeResult detect(Block start, int maxLogs, boolean requireLeaves, int minLeaves,
                                    int leafScanRange, boolean breakDownwards) {
        // The start block must still hold its log. The fill follows this type, so reading it after
        // the block has become air would spread the fill through air.
        Material type = start.getType();
        // With breakDownwards false, nothing below the broken block's layer is collected, but logs
        // beside it on the same layer are.
        int minY = start.getY();

        Set<Block> logs = new LinkedHashSet<>();
        Deque<Block> queue = new ArrayDeque<>();
        logs.add(start);
        queue.add(start);

        // Flood fill through all 26 neighbours, as branches join diagonally
        search:
        while (!queue.isEmpty() && logs.size() <= maxLogs) {
            Block current = queue.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;

                        Block next = current.getRelative(dx, dy, dz);
                        if (!breakDownwards && next.getY() < minY) continue;
                        // Only the exact same material joins, so a stripped log or another wood
                        // stops the fill. The contains check keeps each block to one entry.
                        if (logs.contains(next) || next.getType() != type) continue;

                        // Added before the limit check so the extra log counts. For example, with
                        // maxLogs 256 the result holds 257 logs.
                        logs.add(next);
                        // One log over the limit is enough for the caller to reject the tree
                        if (logs.size() > maxLogs) break search;
                        queue.add(next);
                    }
                }
            }
        }

        boolean natural = !requireLeaves
                || hasEnoughLeaves(logs, getMatchingLeaves(type), minLeaves, leafScanRange);
        return new TreeResult(logs, natural);
    }

    /**
     * Finds the leaves that belong to the given logs, at most the game's leaf distance away.
     *
     * @param logs      the tree's logs
     * @param leafTypes the leaf types to collect
     * @param max       the most leaves to return
     * @return the leaves, nearest first
     */
    public static Set<Block> detectLeaves(Set<Block> logs, Set<Material> leafTypes, int max) {
        Set<Block> leaves = new LinkedHashSet<>();
        // Null or empty input, or a max of zero or less, gives an empty set.
        if (logs == null || leafTypes == null || leafTypes.isEmpty() || max <= 0) return leaves;

        Map<Block, Integer> distance = new HashMap<>();
        Deque<Block> queue = new ArrayDeque<>();

        // Leaves touching a log, diagonals included, are one step away
        for (Block log : logs) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;

                        Block next = log.getRelative(dx, dy, dz);
                        if (leaves.contains(next) || !leafTypes.contains(next.getType())) continue;

                        leaves.add(next);
                        // Stops as soon as the set holds max leaves, so the result never exceeds
                        // max.
                        if (leaves.size() >= max) return leaves;
                        distance.put(next, 1);
                        queue.add(next);
                    }
                }
            }
        }

        // Breadth-first, so each leaf is reached at its shortest distance
        while (!queue.isEmpty()) {
            Block current = queue.poll();
            int steps = distance.get(current);
            // Leaves at the limit are kept but not spread from. A leaf touching a log is at 1, and
            // a leaf five face steps further, at 6, is the last one collected.
            if (steps >= MAX_LEAF_DISTANCE) continue;

            for (int[] face : FACES) {
                // Beyond the first ring, the search spreads only across faces.
                Block next = current.getRelative(face[0], face[1], face[2]);
                if (leaves.contains(next) || !leafTypes.contains(next.getType())) continue;

                leaves.add(next);
                if (leaves.size() >= max) return leaves;
                distance.put(next, steps + 1);
                queue.add(next);
            }
        }
        return leaves;
    }

    /**
     * Counts distinct matching leaves within range of any log, stopping once minLeaves is reached.
     */
    private static boolean hasEnoughLeaves(Set<Block> logs, Set<Material> leafTypes, int minLeaves, int range) {
        // When zero or fewer leaves are required, the check passes even if the wood has no leaf
        // types.
        if (minLeaves <= 0) return true;
        if (leafTypes.isEmpty()) return false;

        Set<Block> counted = new HashSet<>();
        for (Block log : logs) {
            // Scans a cube of side 2*range+1 around each log, for example 125 blocks for range 2.
            // Cubes around neighbouring logs overlap, and counted keeps a shared leaf from
            // counting twice.
            for (int dx = -range; dx <= range; dx++) {
                for (int dy = -range; dy <= range; dy++) {
                    for (int dz = -range; dz <= range; dz++) {
                        Block block = log.getRelative(dx, dy, dz);
                        // counted.add runs only for matching leaves and returns false for a leaf
                        // already counted, so the size check sees distinct leaves only.
                        if (leafTypes.contains(block.getType()) && counted.add(block)
                                && counted.size() >= minLeaves) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The wood name of a log, e.g. STRIPPED_CRIMSON_HYPHAE -> CRIMSON, or null if it has no log suffix.
     */
    private static String woodOf(Material log) {
        String name = log.name();
        if (name.startsWith("STRIPPED_")) {
            name = name.substring("STRIPPED_".length());
        }
        for (String suffix : LOG_SUFFIXES) {
            // The length check keeps a bare suffix from yielding an empty wood name.
            if (name.endsWith(suffix) && name.length() > suffix.length()) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return null;
    }

    private static CustomTreesManager customTrees() {
        TreeCapitator plugin = TreeCapitator.getInstance();
        // Null while the plugin is disabled, which callers treat as having no custom trees.
        return plugin != null ? plugin.getCustomTreesManager() : null;
    }

    /**
     * The outcome of a tree search.
     */
    public static final class TreeResult {
        private final Set<Block> logs;
        private final boolean natural;

        private TreeResult(Set<Block> logs, boolean natural) {
            // The set is kept as passed, not copied, so it keeps detect's search order.
            this.logs = logs;
            this.natural = natural;
        }

        /**
         * Whether the logs form a natural tree, i.e. carry enough leaves when leaves are required.
         */
        public boolean isNatural() {
            return natural;
        }

        /**
         * The logs found, in search order starting with the broken block. Holds maxLogs + 1 logs
         * when the tree is larger than the limit.
         */
        public Set<Block> getLogs() {
            return logs;
        }
    }
}
