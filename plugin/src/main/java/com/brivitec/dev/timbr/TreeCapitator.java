/*
 * Sets the plugin up on enable and tears it down on disable. It writes the bundled config files,
 * migrates the config and then fills in missing keys, detects display-entity support, and then
 * builds the custom-tree manager, metrics, animation objects, listeners, the optional
 * PlaceholderAPI expansion and the update checker in that order. The order matters because the
 * listeners take the animation engine and feedback built just before them, and the laydown
 * listener needs the capability flag. Metrics suppliers read the config and fields only when
 * bStats collects, and onDisable clears every object field and the static instance.
 */
package com.brivitec.dev.timbr;

import com.brivitec.dev.timbr.animation.AnimationEngine;
import com.brivitec.dev.timbr.animation.AnimationFeedback;
import com.brivitec.dev.timbr.animation.LaydownInteractionListener;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import com.brivitec.dev.timbr.listener.TreeChopListener;
import com.brivitec.dev.timbr.placeholder.TimbrPlaceholderExpansion;
import com.brivitec.dev.timbr.scheduler.SchedulerUtil;
import com.brivitec.dev.timbr.trees.CustomTreesManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class TreeCapitator extends JavaPlugin {

    /**
     * Null before onEnable and again after onDisable, so callers of getInstance outside the
     * enabled lifetime get null.
     */
    private static TreeCapitator instance;
    
    private UpdateChecker updateChecker;

    private AnimationEngine animationEngine;
    private AnimationFeedback animationFeedback;
    private CustomTreesManager customTreesManager;
    private TimbrPlaceholderExpansion placeholderExpansion;

    /** Whether the server supports BlockDisplay entities. */
    private boolean useBlockDisplays;

    @Override
    public void onEnable() {
        // Assigned before any other setup step, so code reached during the rest of onEnable can
        // already find the plugin through getInstance.
        instance = this;

        // Save default config
        saveDefaultConfig();
        // With replace set to false, an existing custom-trees.yml is kept and only a missing file
        // is written from the jar.
        saveResource("custom-trees.yml", false);
        
        // Migration runs first: upgradeConfig adds config-version from the defaults, after which
        // older configs would no longer be recognised.
        new ConfigMigrator(this).migrate();
        // Runs before any manager or listener reads the config, so all later setup sees the merged
        // keys.
        upgradeConfig();

        // Detect server capabilities
        detectCapabilities();
        // Must follow detectCapabilities, because the animation mode it logs is read from
        // useBlockDisplays.
        logPlatformInformation();

        // Built before setupMetrics and setupListeners, because the custom-tree charts read this
        // field and the chop listener fetches it through the getter at each break.
        customTreesManager = new CustomTreesManager(this);

        setupMetrics();
        setupAnimation();
        setupListeners();
        setupPlaceholderAPI();
        setupUpdateChecker();

        getLogger().info("Timbr enabled (v" + getDescription().getVersion() + ")");
        
        // The startup check passes false, so an up-to-date result is not logged and only a found
        // update produces a line.
        if (getConfig().getBoolean("update-checker.enabled", true)) {
            checkForUpdates(false);
        }
    }

    private void detectCapabilities() {
        useBlockDisplays = detectBlockDisplaySupport();
    }

    /**
     * Loads the classes by name without initialising them. Both BlockDisplay and its Display base
     * must resolve; if either is missing, the plugin falls back to FallingBlock mode.
     */
    private boolean detectBlockDisplaySupport() {
        try {
            Class.forName("org.bukkit.entity.BlockDisplay", false, getClassLoader());
            Class.forName("org.bukkit.entity.Display", false, getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private void logPlatformInformation() {
        getLogger().info("Server: " + getServer().getName() + " " + getServer().getVersion());
        getLogger().info("Bukkit version: " + getServer().getBukkitVersion());
        getLogger().info("Animation mode: " + (useBlockDisplays ? "BlockDisplay" : "FallingBlock"));
        getLogger().info("Scheduler: " + SchedulerUtil.getSchedulerName()
                + " (Paper=" + SchedulerUtil.isPaper() + ", Folia=" + SchedulerUtil.isFolia() + ")");
    }

    private void setupMetrics() {
        // bStats metrics
        int pluginId = 31389;
        Metrics metrics = new Metrics(this, pluginId);
        addCustomCharts(metrics);
    }

    /**
     * Each supplier runs at collection time, not here, so the charts report the config and fields
     * as they are then. The manager and expansion are null-checked because the expansion is absent
     * without PlaceholderAPI and both are cleared by onDisable.
     */
    private void addCustomCharts(Metrics metrics) {
        // === Simple Pie Charts (single value, shown as distribution) ===

        // Scheduler type
        metrics.addCustomChart(new SimplePie("scheduler_type", SchedulerUtil::getSchedulerName));

        // Animation
        metrics.addCustomChart(new SimplePie("animation_mode", () -> {
            return getConfig().getBoolean("animation.enabled", true) ? "enabled" : "disabled";
        }));

        metrics.addCustomChart(new SimplePie("fell_mode", () -> {
            return getConfig().getString("animation.fell-mode", "INSTANT");
        }));

        metrics.addCustomChart(new SimplePie("direction_mode", () -> {
            return getConfig().getString("animation.direction-mode", "LEAN");
        }));

        // Features
        metrics.addCustomChart(new SimplePie("sneak_behavior", () -> {
            // Upper-casing makes "required" and "REQUIRED" report as one slice, which matches how
            // the chop listener compares the value.
            return getConfig().getString("sneak-behavior", "REQUIRED").toUpperCase();
        }));

        metrics.addCustomChart(new SimplePie("require_axe", () -> {
            return getConfig().getBoolean("requirements.require-axe", true) ? "yes" : "no";
        }));

        metrics.addCustomChart(new SimplePie("require_leaves", () -> {
            return getConfig().getBoolean("requirements.require-leaves", true) ? "yes" : "no";
        }));

        // Chopping Difficulty
        metrics.addCustomChart(new SimplePie("chopping_difficulty", () -> {
            return getConfig().getBoolean("chopping-difficulty.enabled", true) ? "enabled" : "disabled";
        }));

        // Custom Trees
        metrics.addCustomChart(new SimplePie("custom_trees_loaded", () -> {
            if (customTreesManager == null) return "no";
            return customTreesManager.getAllCustomTrees().isEmpty() ? "no" : "yes";
        }));

        // === Single Line Charts (numeric values over time) ===

        // Custom trees count
        metrics.addCustomChart(new SingleLineChart("custom_trees_count", () -> {
            return customTreesManager != null ? customTreesManager.getAllCustomTrees().size() : 0;
        }));

        // Max logs setting
        metrics.addCustomChart(new SingleLineChart("max_logs", () -> {
            return getConfig().getInt("limits.max-logs", 256);
        }));

        // Total trees felled (the expansion is set up after metrics, so it is resolved on each collection)
        metrics.addCustomChart(new SingleLineChart("trees_felled_total", () -> {
            // The long totals are narrowed to int for the chart, so values beyond
            // Integer.MAX_VALUE do not keep their size.
            return placeholderExpansion != null ? (int) placeholderExpansion.getTreesFelledTotal() : 0;
        }));

        // Total logs felled
        metrics.addCustomChart(new SingleLineChart("logs_felled_total", () -> {
            return placeholderExpansion != null ? (int) placeholderExpansion.getLogsFelledTotal() : 0;
        }));
    }

    private void setupAnimation() {
        animationEngine = new AnimationEngine(this);
        animationFeedback = new AnimationFeedback(this);
    }

    private void setupListeners() {
        PluginManager pm = getServer().getPluginManager();

        pm.registerEvents(new TreeChopListener(this, animationEngine, animationFeedback), this);
        if (useBlockDisplays) {
            // Needs the engine from setupAnimation, and is registered only when display entities
            // exist, since it is handed the BlockDisplay animator.
            pm.registerEvents(new LaydownInteractionListener(animationEngine.getBlockDisplayAnimator()), this);
        }
    }

    private void setupPlaceholderAPI() {
        PluginManager pm = getServer().getPluginManager();
        // When PlaceholderAPI is not enabled, placeholderExpansion stays null; the metrics charts,
        // the chop listener and onDisable each check for that.
        if (!pm.isPluginEnabled("PlaceholderAPI")) {
            getLogger().info("PlaceholderAPI not found, placeholders disabled");
            return;
        }

        placeholderExpansion = new TimbrPlaceholderExpansion(this);
        placeholderExpansion.register();
        getLogger().info("PlaceholderAPI integration enabled");
    }

    private void setupUpdateChecker() {
        // Built before the command check, so checkForUpdates still works when /timbr is missing
        // from plugin.yml; the same object serves as the command executor.
        updateChecker = new UpdateChecker(this);
        
        if (getCommand("timbr") == null) {
            getLogger().warning("Command 'timbr' is missing from plugin.yml");
            return;
        }
        getCommand("timbr").setExecutor(updateChecker);
        
        if (getConfig().getBoolean("update-checker.notify-join", true)) {
            // Reached only when the command exists, because the early return above also skips the
            // join notifications.
            getServer().getPluginManager().registerEvents(new UpdateNagListener(updateChecker), this);
        }
    }
    
    /**
     * Reads both project ids from the config; a blank or unparsable Spigot id counts as 0. When
     * there is neither a Modrinth id nor a positive Spigot id, no check is started. Example:
     * modrinth-id "" and spigot-resource-id "abc" logs a warning, leaves spigotId at 0 and
     * returns.
     */
    public void checkForUpdates(boolean notifySender) {
        if (updateChecker == null) return;
        
        String modrinthId = getConfig().getString("update-checker.modrinth-id", "");
        String spigotIdStr = getConfig().getString("update-checker.spigot-resource-id", "");
        int spigotId = 0;
        try {
            if (!spigotIdStr.isBlank()) {
                spigotId = Integer.parseInt(spigotIdStr);
            }
        } catch (NumberFormatException e) {
            getLogger().warning("Invalid Spigot resource ID: " + spigotIdStr);
        }
        
        if (modrinthId.isBlank() && spigotId <= 0) {
            return;
        }
        
        // A blank Modrinth id is passed as null. The callback treats a non-null source and url as
        // a found update; otherwise it logs the up-to-date line only when notifySender is true.
        updateChecker.checkAsync(modrinthId.isBlank() ? null : modrinthId, spigotId, (source, version, url) -> {
            if (source != null && url != null) {
                String msg = "New " + source + " version available: " + version;
                getLogger().info("[UpdateChecker] " + msg + " - " + url);
            } else if (notifySender) {
                getLogger().info("Timbr is up to date! (v" + getDescription().getVersion() + ")");
            }
        });
    }

    @Override
    public void onDisable() {
        // Cleanup animation engine first
        if (animationEngine != null) {
            animationEngine.cleanup();
        }

        // Unregister PlaceholderAPI
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
            placeholderExpansion = null;
        }

        animationFeedback = null;
        animationEngine = null;
        customTreesManager = null;
        updateChecker = null;
        // After this line getInstance returns null, so any code still running after disable must
        // check for it.
        instance = null;

        getLogger().info("Timbr disabled");
    }

    public static TreeCapitator getInstance() {
        return instance;
    }

    /**
     * Whether the server supports BlockDisplay entities.
     */
    public boolean useBlockDisplays() {
        return useBlockDisplays;
    }

    public AnimationEngine getAnimationEngine() {
        return animationEngine;
    }

    public AnimationFeedback getAnimationFeedback() {
        return animationFeedback;
    }

    public CustomTreesManager getCustomTreesManager() {
        return customTreesManager;
    }

    public TimbrPlaceholderExpansion getPlaceholderExpansion() {
        return placeholderExpansion;
    }

    private void upgradeConfig() {
        // Loads the bundled config.yml as UTF-8 and copies into the live config only the keys it
        // lacks. The file is saved only when something was added, and any exception is logged
        // while the config stays as loaded.
        try (InputStream is = getResource("config.yml")) {
            if (is == null) return;
            YamlConfiguration defConfig = 
                YamlConfiguration.loadConfiguration(
                    new InputStreamReader(is, StandardCharsets.UTF_8)
                );
            FileConfiguration config = getConfig();
            
            boolean changed = mergeSection(defConfig, config);
            
            if (changed) {
                saveConfig();
                getLogger().info("Config upgraded: added missing options from the latest defaults.");
            }
        } catch (Exception e) {
            getLogger().warning("Failed to upgrade config: " + e.getMessage());
        }
    }
    
    /**
     * Walks the default tree recursively and returns true if a key was added at any depth. A
     * section missing from the target is created, and existing leaf values are never overwritten.
     * Example: defaults {a: {b: 1, c: 2}} against {a: {b: 5}} sets a.c to 2, keeps a.b at 5 and
     * returns true.
     */
    private boolean mergeSection(ConfigurationSection from, ConfigurationSection to) {
        if (from == null || to == null) return false;
        boolean changed = false;
        
        for (String key : from.getKeys(false)) {
            if (from.isConfigurationSection(key)) {
                ConfigurationSection fromChild = from.getConfigurationSection(key);
                ConfigurationSection toChild = to.isConfigurationSection(key) 
                    ? to.getConfigurationSection(key) 
                    : to.createSection(key);
                changed |= mergeSection(fromChild, toChild);
            } else {
                // true: the bundled defaults, which getConfig() holds, do not count as set
                if (!to.contains(key, true)) {
                    to.set(key, from.get(key));
                    changed = true;
                }
            }
        }
        return changed;
    }
}
