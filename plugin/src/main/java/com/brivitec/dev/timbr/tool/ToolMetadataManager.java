package com.brivitec.dev.timbr.tool;

import com.brivitec.dev.timbr.TreeCapitator;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Reads and writes per-item tool stats in the item's PersistentDataContainer under keys namespaced
 * by the plugin instance. Writes also reach an item with no meta yet, such as a freshly crafted axe.
 */
public final class ToolMetadataManager {

    private static final String NAMESPACE = "timbr";

    private static NamespacedKey COOLDOWN_KEY;
    private static NamespacedKey LEVEL_KEY;
    private static NamespacedKey TREES_FELLED_KEY;
    private static NamespacedKey TOTAL_LOGS_KEY;

    /**
     * Keys are created lazily on first use because they need the plugin instance. COOLDOWN_KEY
     * alone marks them as initialized, so it must stay the last key set. Calling before the plugin
     * instance exists throws IllegalStateException.
     */
    private static void ensureKeys() {
        if (COOLDOWN_KEY != null) {
            return;
        }
        TreeCapitator instance = TreeCapitator.getInstance();
        if (instance == null) {
            throw new IllegalStateException("TreeCapitator not initialized yet");
        }
        COOLDOWN_KEY = new NamespacedKey(instance, "cooldown");
        LEVEL_KEY = new NamespacedKey(instance, "level");
        TREES_FELLED_KEY = new NamespacedKey(instance, "trees_felled");
        TOTAL_LOGS_KEY = new NamespacedKey(instance, "total_logs");
    }

    private ToolMetadataManager() {
    }

    // ========== Cooldown Methods ==========

    /**
     * Gets the cooldown for a tool item.
     *
     * @param item the tool item
     * @return cooldown timestamp in milliseconds, or 0 if not set
     */
    public static long getCooldown(ItemStack item) {
        // Unlike the other getters, this runs before the null check, so even a null item throws if
        // the plugin is not yet initialized.
        ensureKeys();
        if (item == null || !item.hasItemMeta()) {
            return 0L;
        }
        // getItemMeta() returns a copy, so the setters below set their meta back on the item.
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        return container.getOrDefault(COOLDOWN_KEY, PersistentDataType.LONG, 0L);
    }

    /**
     * Sets the cooldown for a tool item.
     *
     * @param item     the tool item
     * @param cooldown cooldown timestamp in milliseconds
     */
    public static void setCooldown(ItemStack item, long cooldown) {
        if (item == null) {
            return;
        }
        ensureKeys();
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        // A zero or negative cooldown removes the key rather than storing it, so reads then fall
        // back to 0.
        if (cooldown <= 0L) {
            container.remove(COOLDOWN_KEY);
            item.setItemMeta(meta);
            return;
        }
        container.set(COOLDOWN_KEY, PersistentDataType.LONG, cooldown);
        item.setItemMeta(meta);
    }

    // ========== Level Methods ==========

    /**
     * Gets the level for a tool item.
     *
     * @param item the tool item
     * @return the tool level, or 0 if not set
     */
    public static int getLevel(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return 0;
        }
        ensureKeys();
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        return container.getOrDefault(LEVEL_KEY, PersistentDataType.INTEGER, 0);
    }

    /**
     * Sets the level for a tool item.
     *
     * @param item  the tool item
     * @param level the tool level
     */
    public static void setLevel(ItemStack item, int level) {
        if (item == null) {
            return;
        }
        ensureKeys();
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        // A zero or negative level removes the key instead of storing it; getLevel then reports 0
        // either way.
        if (level <= 0) {
            container.remove(LEVEL_KEY);
            item.setItemMeta(meta);
            return;
        }
        container.set(LEVEL_KEY, PersistentDataType.INTEGER, level);
        item.setItemMeta(meta);
    }

    // ========== Trees Felled Methods ==========

    /**
     * Gets the trees felled count for a tool item.
     *
     * @param item the tool item
     * @return the number of trees felled, or 0 if not set
     */
    public static long getTreesFelled(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return 0L;
        }
        ensureKeys();
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        return container.getOrDefault(TREES_FELLED_KEY, PersistentDataType.LONG, 0L);
    }

    /**
     * Increments the trees felled count for a tool item.
     *
     * @param item the tool item
     */
    public static void incrementTreesFelled(ItemStack item) {
        if (item == null) {
            return;
        }
        ensureKeys();
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        // Read-modify-write with no lock, so concurrent calls on the same meta can lose
        // increments.
        long current = container.getOrDefault(TREES_FELLED_KEY, PersistentDataType.LONG, 0L);
        container.set(TREES_FELLED_KEY, PersistentDataType.LONG, current + 1L);
        item.setItemMeta(meta);
    }

    // ========== Total Logs Methods ==========

    /**
     * Gets the total logs harvested for a tool item.
     *
     * @param item the tool item
     * @return the number of logs harvested, or 0 if not set
     */
    public static long getTotalLogs(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return 0L;
        }
        ensureKeys();
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        return container.getOrDefault(TOTAL_LOGS_KEY, PersistentDataType.LONG, 0L);
    }

    /**
     * Adds to the total logs count for a tool item.
     *
     * @param item the tool item
     * @param logs the number of logs to add
     */
    public static void addTotalLogs(ItemStack item, long logs) {
        if (item == null) {
            return;
        }
        ensureKeys();
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        long current = container.getOrDefault(TOTAL_LOGS_KEY, PersistentDataType.LONG, 0L);
        // A negative logs value lowers the total, because nothing here checks the sign.
        container.set(TOTAL_LOGS_KEY, PersistentDataType.LONG, current + logs);
        item.setItemMeta(meta);
    }

    // ========== Utility Methods ==========

    /**
     * Clears all metadata from a tool item.
     *
     * @param item the tool item
     */
    public static void clearMetadata(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        ensureKeys();
        // Removing a key that is absent leaves the container as it was, so this is fine on items
        // with partial metadata.
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.remove(COOLDOWN_KEY);
        container.remove(LEVEL_KEY);
        container.remove(TREES_FELLED_KEY);
        container.remove(TOTAL_LOGS_KEY);
        item.setItemMeta(meta);
    }

    /**
     * Checks if an item has any metadata set.
     *
     * @param item the item to check
     * @return true if any metadata is set
     */
    public static boolean hasMetadata(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ensureKeys();
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        // True if any one of the four keys is present, not only when all of them are.
        return container.has(COOLDOWN_KEY) || container.has(LEVEL_KEY) ||
               container.has(TREES_FELLED_KEY) || container.has(TOTAL_LOGS_KEY);
    }
}
