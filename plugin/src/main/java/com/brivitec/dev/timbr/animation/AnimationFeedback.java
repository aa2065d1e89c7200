/*
 * Sends short action-bar messages to a player about each stage or refusal of a tree felling:
 * detection, refusals, start, progress, completion, a broken axe and cooldown. Every public method
 * first reads the boolean "feedback.show-actionbar" from the plugin configuration, which counts as
 * true when the key is absent, and returns silently when it is false. Otherwise it builds an
 * Adventure text component and hands it to the player through one private sender. The progress
 * message also draws a ten-cell text bar from the percentage.
 */
package com.brivitec.dev.timbr.animation;

import com.brivitec.dev.timbr.TreeCapitator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Provides actionbar feedback to players during tree animations.
 */
public final class AnimationFeedback {

    private final Plugin plugin;
    private final TreeCapitator treeCapitator;

    public AnimationFeedback(Plugin plugin) {
        this.plugin = plugin;
        // The constructor needs the plugin to be a TreeCapitator, because its configuration is
        // read later; any other Plugin makes this cast throw ClassCastException at construction.
        this.treeCapitator = (TreeCapitator) plugin;
    }

    /**
     * Sends a detection message when a tree is found.
     */
    public void onTreeDetected(Player player, AnimationConfig config) {
        // The setting is looked up on every call rather than cached in a field, so each message
        // checks the configuration that the plugin holds at that moment.
        if (!treeCapitator.getConfig().getBoolean("feedback.show-actionbar", true))
            return;
        sendActionBar(player, Component.text("§aTree detected, felling...", NamedTextColor.GREEN));
    }

    /**
     * Sends message when block broken is not a natural tree.
     */
    public void onTreeNotNatural(Player player, AnimationConfig config) {
        if (!treeCapitator.getConfig().getBoolean("feedback.show-actionbar", true))
            return;
        sendActionBar(player, Component.text("§cNot a natural tree", NamedTextColor.RED));
    }

    /**
     * Sends message when area is protected.
     */
    public void onProtected(Player player, AnimationConfig config) {
        if (!treeCapitator.getConfig().getBoolean("feedback.show-actionbar", true))
            return;
        sendActionBar(player, Component.text("§cCannot fell tree here (protected area)", NamedTextColor.RED));
    }

    /**
     * Sends message when wrong tool is used.
     */
    public void onWrongTool(Player player, AnimationConfig config) {
        if (!treeCapitator.getConfig().getBoolean("feedback.show-actionbar", true))
            return;
        sendActionBar(player, Component.text("§cYou need an axe to fell trees", NamedTextColor.RED));
    }

    /**
     * Sends message when player is not sneaking.
     */
    public void onNotSneaking(Player player, AnimationConfig config) {
        if (!treeCapitator.getConfig().getBoolean("feedback.show-actionbar", true))
            return;
        sendActionBar(player, Component.text("§7Sneak to fell the tree", NamedTextColor.GRAY));
    }

    /**
     * Sends message when animation starts.
     */
    public void onStartChopping(Player player, AnimationConfig config) {
        if (!treeCapitator.getConfig().getBoolean("feedback.show-actionbar", true))
            return;
        sendActionBar(player, Component.text("§6Chopping tree...", NamedTextColor.GOLD));
    }

    /**
     * Updates progress during animation.
     */
    public void onProgress(Player player, int percent, AnimationConfig config) {
        if (!treeCapitator.getConfig().getBoolean("feedback.show-actionbar", true))
            return;
        // Example: percent 45 gives the bar "████░░░░░░", so the message reads "Felling tree:
        // ████░░░░░░ 45%".
        String bar = buildProgressBar(percent);
        sendActionBar(player, Component.text("§aFelling tree: " + bar + " §e" + percent + "%",
                NamedTextColor.GREEN));
    }

    /**
     * Sends completion message.
     */
    public void onComplete(Player player, AnimationConfig config) {
        if (!treeCapitator.getConfig().getBoolean("feedback.show-actionbar", true))
            return;
        sendActionBar(player, Component.text("§aTree felled completely!", NamedTextColor.GREEN));
    }

    /**
     * Sends message when tree is too large.
     */
    public void onTooLarge(Player player, int maxLogs, AnimationConfig config) {
        if (!treeCapitator.getConfig().getBoolean("feedback.show-actionbar", true))
            return;
        sendActionBar(player, Component.text("§cTree too large (max " + maxLogs + " logs)", NamedTextColor.RED));
    }

    /**
     * Sends message when axe breaks.
     */
    public void onAxeBroken(Player player, AnimationConfig config) {
        if (!treeCapitator.getConfig().getBoolean("feedback.show-actionbar", true))
            return;
        sendActionBar(player, Component.text("§cYour axe broke!", NamedTextColor.RED));
    }

    /**
     * Sends message when tool is on cooldown.
     */
    public void onCooldown(Player player, long remainingMs, AnimationConfig config) {
        if (!treeCapitator.getConfig().getBoolean("feedback.show-actionbar", true))
            return;
        // The division by 1000.0 keeps the fraction, so 2500 ms becomes 2.5 and the message shows
        // "2.5s". String.format uses the JVM default locale, so the decimal separator follows that
        // locale.
        double seconds = remainingMs / 1000.0;
        sendActionBar(player,
                Component.text("§cTool on cooldown: §e" + String.format("%.1f", seconds) + "s", NamedTextColor.RED));
    }

    /**
     * Every message reaches the player through this single method.
     */
    private void sendActionBar(Player player, Component message) {
        player.sendActionBar(message);
    }

    private String buildProgressBar(int percent) {
        // Integer division truncates, so 0 to 9 give no filled cells and 100 to 109 give ten. The
        // bar has exactly ten cells for values from 0 to 109.
        int filled = percent / 10;
        // For percents of 110 and above this goes negative, so the empty-cell loop does not run
        // and the bar is longer than ten cells.
        int empty = 10 - filled;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filled; i++)
            sb.append("█");
        for (int i = 0; i < empty; i++)
            sb.append("░");
        return sb.toString();
    }
}
