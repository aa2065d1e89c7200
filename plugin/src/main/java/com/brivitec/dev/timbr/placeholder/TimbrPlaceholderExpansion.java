/*
 * Serves PlaceholderAPI requests under the "timbr" prefix. Answers come from three in-memory
 * counters, the plugin's config and version, and the per-item stats that ToolMetadataManager reads
 * from the main hand or a numbered inventory slot. onPlaceholderRequest first tries fixed keys,
 * then falls back to handleToolPlaceholder for the tool_<slot>_<type> form. The counters live only
 * in this object and change only through its increment, decrement and set methods; they are
 * atomics, so concurrent updates are not lost. An unknown key ends as null, which PlaceholderAPI
 * treats as an unhandled placeholder.
 */
package com.brivitec.dev.timbr.placeholder;

import com.brivitec.dev.timbr.TreeCapitator;
import com.brivitec.dev.timbr.scheduler.SchedulerUtil;
import com.brivitec.dev.timbr.tool.ToolMetadataManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TimbrPlaceholderExpansion extends PlaceholderExpansion {

    private final TreeCapitator plugin;
    /**
     * These totals start at zero when this object is built, and nothing here loads or saves them.
     */
    private final AtomicLong treesFelledTotal = new AtomicLong();
    private final AtomicLong logsFelledTotal = new AtomicLong();
    private final AtomicInteger activeAnimations = new AtomicInteger();

    public TimbrPlaceholderExpansion(TreeCapitator plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "timbr";
    }

    @Override
    public @NotNull String getAuthor() {
        return "timbrmaker";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public @Nullable String onPlaceholderRequest(@Nullable Player player, @NotNull String params) {
        // An offline player, or none (PlaceholderAPI passes null then), yields an empty string, not
        // null, so the placeholder is treated as handled and shows nothing.
        if (player == null || !player.isOnline()) {
            return "";
        }

        // Lowercasing makes keys case-insensitive, and the lowercased key is also what
        // handleToolPlaceholder receives, so "TOOL_3_Level" is handled as tool_3_level.
        String key = params.toLowerCase();
        switch (key) {
            case "trees_felled":
                return String.valueOf(treesFelledTotal.get());
            case "logs_felled":
                return String.valueOf(logsFelledTotal.get());
            case "active_animations":
                return String.valueOf(activeAnimations.get());
            case "version":
                return plugin.getDescription().getVersion();
            case "enabled":
                // A config with no "enabled" entry counts as enabled and answers "yes".
                return plugin.getConfig().getBoolean("enabled", true) ? "yes" : "no";
            case "scheduler":
                return SchedulerUtil.getSchedulerName();

            // Queries on the tool held in the main hand
            case "hand_tool_level": {
                ItemStack item = player.getInventory().getItemInMainHand();
                return String.valueOf(ToolMetadataManager.getLevel(item));
            }
            case "hand_tool_trees_felled": {
                ItemStack item = player.getInventory().getItemInMainHand();
                return String.valueOf(ToolMetadataManager.getTreesFelled(item));
            }
            case "hand_tool_total_logs": {
                ItemStack item = player.getInventory().getItemInMainHand();
                return String.valueOf(ToolMetadataManager.getTotalLogs(item));
            }
            case "hand_tool_cooldown": {
                ItemStack item = player.getInventory().getItemInMainHand();
                return getRemainingCooldown(item);
            }
        }

        // Handle tool placeholders: tool_<slot>_<type>
        return handleToolPlaceholder(player, key);
    }

    private String handleToolPlaceholder(Player player, String params) {
        if (!params.startsWith("tool_")) {
            return null;
        }

        // A limit of 3 keeps any further underscores inside the type: "tool_5_level" gives
        // ["tool","5","level"], while "tool_5" gives two parts and returns null.
        String[] parts = params.split("_", 3);
        if (parts.length != 3) {
            return null;
        }

        // parts[0] = "tool"
        // parts[1] = slot number
        // parts[2] = data type

        int slot;
        try {
            // A non-numeric slot such as in "tool_x_level" fails here and yields null.
            slot = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return null;
        }

        // Validate slot range
        if (slot < 0 || slot >= 36) {
            return null;
        }

        // Get item from slot
        ItemStack item = player.getInventory().getItem(slot);
        // An empty or air slot answers "0" before the type is checked, so even an unrecognised
        // type like tool_4_foo yields "0" for that slot rather than null.
        if (item == null || item.getType().isAir()) {
            return "0";
        }

        String dataType = parts[2].toLowerCase();
        return switch (dataType) {
            case "level" -> String.valueOf(ToolMetadataManager.getLevel(item));
            case "trees" -> String.valueOf(ToolMetadataManager.getTreesFelled(item));
            case "logs" -> String.valueOf(ToolMetadataManager.getTotalLogs(item));
            case "cooldown" -> getRemainingCooldown(item);
            default -> null;
        };
    }

    private String getRemainingCooldown(ItemStack item) {
        // getCooldown gives an absolute end time in milliseconds, or 0 when unset; the result is
        // the remaining milliseconds, clamped at 0. With an end time of 10000 and a current time
        // of 7500 the answer is "2500", and at 12000 it is "0".
        long cooldownUntil = ToolMetadataManager.getCooldown(item);
        if (cooldownUntil <= 0) {
            return "0";
        }

        long remaining = Math.max(0L, cooldownUntil - System.currentTimeMillis());
        return String.valueOf(remaining);
    }

    /**
     * Zero or negative amounts are ignored, so the total never goes down.
     */
    public void incrementTreesFelled(int amount) {
        if (amount <= 0) {
            return;
        }
        treesFelledTotal.addAndGet(amount);
    }

    public void incrementLogsFelled(int amount) {
        if (amount <= 0) {
            return;
        }
        logsFelledTotal.addAndGet(amount);
    }

    /**
     * A negative count is stored as 0.
     */
    public void setActiveAnimations(int count) {
        activeAnimations.set(Math.max(0, count));
    }

    public void incrementActiveAnimations() {
        activeAnimations.incrementAndGet();
    }

    public void decrementActiveAnimations() {
        // The clamp runs inside the atomic update, so an extra decrement leaves 0 instead of -1
        // even under concurrent calls.
        activeAnimations.updateAndGet(value -> Math.max(0, value - 1));
    }

    public long getTreesFelledTotal() {
        return treesFelledTotal.get();
    }

    public long getLogsFelledTotal() {
        return logsFelledTotal.get();
    }

    public int getActiveAnimations() {
        return activeAnimations.get();
    }
}
