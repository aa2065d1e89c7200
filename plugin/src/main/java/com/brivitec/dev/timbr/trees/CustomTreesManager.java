/*
 * Reads custom tree definitions from custom-trees.yml in the plugin data folder, copying the
 * bundled file there first if it is absent. Each valid entry is indexed by its log material. An
 * entry needs a resolvable log material and at least one resolvable leaf material; bad entries are
 * logged and skipped. All three lookup collections are filled together in one loop, and reload
 * clears them before reading the file again. CustomTreeData holds one entry's settings, with
 * defaults for omitted numeric and boolean fields.
 */
package com.brivitec.dev.timbr.trees;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Manages custom trees defined by users in custom-trees.yml.
 * Supports full control over which blocks are logs and leaves.
 */
public final class CustomTreesManager {

    private final Plugin plugin;
    /**
     * All three collections are keyed by log material and filled in the same step, so any material
     * in customLogMaterials also has an entry in both maps.
     */
    private final Map<Material, CustomTreeData> customTrees = new HashMap<>();
    private final Set<Material> customLogMaterials = new HashSet<>();
    private final Map<Material, Set<Material>> customLogToLeaves = new HashMap<>();

    public CustomTreesManager(Plugin plugin) {
        this.plugin = plugin;
        // Loading happens in the constructor, so the file is read, and created if missing, as soon
        // as the manager is built.
        loadCustomTrees();
    }

    public void reload() {
        // Clearing first drops trees that were removed from the file; without it, stale entries
        // would survive a reload.
        customTrees.clear();
        customLogMaterials.clear();
        customLogToLeaves.clear();
        loadCustomTrees();
    }

    private void loadCustomTrees() {
        File configFile = new File(plugin.getDataFolder(), "custom-trees.yml");

        if (!configFile.exists()) {
            plugin.saveResource("custom-trees.yml", false);
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        ConfigurationSection treesSection = config.getConfigurationSection("custom-trees");

        // A file with no top-level custom-trees section leaves every collection empty and only
        // logs a message.
        if (treesSection == null) {
            plugin.getLogger().info("No custom trees defined in custom-trees.yml");
            return;
        }

        // getKeys(false) returns only the direct children, one id per tree, such as my_tree under
        // custom-trees.
        for (String key : treesSection.getKeys(false)) {
            ConfigurationSection treeSection = treesSection.getConfigurationSection(key);
            // A key whose value is a plain value rather than a section has no tree section and is
            // skipped without a warning.
            if (treeSection == null) {
                continue;
            }

            String logMaterialName = treeSection.getString("log");
            if (logMaterialName == null) {
                plugin.getLogger().warning("Custom tree '" + key + "' missing 'log' field, skipping");
                continue;
            }

            // Names are uppercased before lookup, so "oak_log" and "OAK_LOG" both resolve to
            // OAK_LOG; an unknown name gives null.
            Material logMaterial = Material.getMaterial(logMaterialName.toUpperCase());
            if (logMaterial == null) {
                plugin.getLogger().warning("Custom tree '" + key + "' has invalid log material: " + logMaterialName);
                continue;
            }

            List<String> leafNames = treeSection.getStringList("leaves");
            Set<Material> leafMaterials = new HashSet<>();
            // An unresolvable leaf name only triggers a warning, and the tree is kept if at least
            // one name resolves. For example, leaves [OAK_LEAVES, NOPE] keeps OAK_LEAVES.
            for (String leafName : leafNames) {
                Material leaf = Material.getMaterial(leafName.toUpperCase());
                if (leaf != null) {
                    leafMaterials.add(leaf);
                } else {
                    plugin.getLogger().warning("Custom tree '" + key + "' has invalid leaf material: " + leafName);
                }
            }

            if (leafMaterials.isEmpty()) {
                plugin.getLogger().warning("Custom tree '" + key + "' has no valid leaves, skipping");
                continue;
            }

            // Omitted fields default to min-leaves 5, leaf-scan-range 2, require-leaves true and
            // break-downwards false; no range checks are made here.
            int minLeaves = treeSection.getInt("min-leaves", 5);
            int leafScanRange = treeSection.getInt("leaf-scan-range", 2);
            boolean requireLeaves = treeSection.getBoolean("require-leaves", true);
            boolean breakDownwards = treeSection.getBoolean("break-downwards", false);

            CustomTreeData data = new CustomTreeData(
                    key,
                    logMaterial,
                    leafMaterials,
                    minLeaves,
                    leafScanRange,
                    requireLeaves,
                    breakDownwards
            );

            // A second entry with the same log material replaces the first in both maps. The
            // closing count therefore counts distinct log materials, not entries.
            customTrees.put(logMaterial, data);
            customLogMaterials.add(logMaterial);
            customLogToLeaves.put(logMaterial, leafMaterials);

            plugin.getLogger().info("Loaded custom tree: " + key + " (" + logMaterial + " -> " + leafMaterials + ")");
        }

        plugin.getLogger().info("Loaded " + customTrees.size() + " custom tree(s)");
    }

    public boolean isCustomLog(Material material) {
        return customLogMaterials.contains(material);
    }

    /**
     * Returns null for a material with no custom tree.
     */
    public CustomTreeData getCustomTree(Material logMaterial) {
        return customTrees.get(logMaterial);
    }

    public Set<Material> getCustomLeaves(Material logMaterial) {
        // An unknown log material gives an empty set rather than null.
        return customLogToLeaves.getOrDefault(logMaterial, Collections.emptySet());
    }

    public Set<Material> getAllCustomLogMaterials() {
        // These are read-only views over the live collections, so callers cannot change them and
        // they reflect later reloads.
        return Collections.unmodifiableSet(customLogMaterials);
    }

    public Map<Material, CustomTreeData> getAllCustomTrees() {
        return Collections.unmodifiableMap(customTrees);
    }

    /**
     * Data class for custom tree definitions.
     */
    public static class CustomTreeData {
        private final String id;
        private final Material logMaterial;
        private final Set<Material> leafMaterials;
        private final int minLeaves;
        private final int leafScanRange;
        private final boolean requireLeaves;
        private final boolean breakDownwards;

        public CustomTreeData(String id, Material logMaterial, Set<Material> leafMaterials,
                              int minLeaves, int leafScanRange, boolean requireLeaves, boolean breakDownwards) {
            this.id = id;
            this.logMaterial = logMaterial;
            // The unmodifiable wrapper stops changes through getLeafMaterials; it is a view, not a
            // copy, of the set passed in.
            this.leafMaterials = Collections.unmodifiableSet(leafMaterials);
            this.minLeaves = minLeaves;
            this.leafScanRange = leafScanRange;
            this.requireLeaves = requireLeaves;
            this.breakDownwards = breakDownwards;
        }

        public String getId() {
            return id;
        }

        public Material getLogMaterial() {
            return logMaterial;
        }

        public Set<Material> getLeafMaterials() {
            return leafMaterials;
        }

        public int getMinLeaves() {
            return minLeaves;
        }

        public int getLeafScanRange() {
            return leafScanRange;
        }

        public boolean isRequireLeaves() {
            return requireLeaves;
        }

        public boolean isBreakDownwards() {
            return breakDownwards;
        }
    }
}
