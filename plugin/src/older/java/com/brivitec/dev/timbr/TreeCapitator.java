package com.brivitec.dev.timbr;

import com.brivitec.dev.timbr.bstats.bukkit.Metrics;
import com.brivitec.dev.timbr.listener.TreeChopListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Timbr - Minecraft plugin for animated tree felling.
 *
 * Main plugin class responsible for:
 * - Initializing and managing plugin components
 * - Version detection and feature support
 * - bStats metrics collection
 * - Update checking
 * - Configuration upgrades
 * - Animation system initialization
 */
public final class TreeCapitator extends JavaPlugin {

    private static TreeCapitator instance;
    private UpdateChecker updateChecker;
    private TreeAnimator treeAnimator;

    private boolean useBlockDisplays;

    /**
     * Called when the plugin is enabled. Initializes all plugin components.
     */
    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        // Runs before any other config read, so keys added in newer defaults are already present
        // when later reads happen.
        upgradeConfig();

        String version = getServer().getBukkitVersion();
        boolean supportsBlockDisplays;
        try {
            supportsBlockDisplays = parseBlockDisplaySupport(version);
        } catch (Exception e) {
            getLogger().warning("Could not parse server version: " + version + ", defaulting to BlockDisplay mode");
            supportsBlockDisplays = true;
        }
        this.useBlockDisplays = supportsBlockDisplays;

        getLogger().info("Server version: " + version + " - Using "
                + (useBlockDisplays ? "BlockDisplay" : "FallingBlock") + " animation fallback");

        int pluginId = 31389;
        new Metrics(this, pluginId);

        treeAnimator = new TreeAnimator(this);
        getServer().getPluginManager().registerEvents(new TreeChopListener(this, treeAnimator), this);

        updateChecker = new UpdateChecker(this);
        getCommand("timbr").setExecutor(updateChecker);

        // The listener is registered only at enable time, so changing this setting takes effect
        // only after a restart.
        if (getConfig().getBoolean("update-checker.notify-join", true)) {
            getServer().getPluginManager().registerEvents(new UpdateNagListener(updateChecker), this);
        }

        getLogger().info("Timbr enabled (v" + getDescription().getVersion() + ")");
        if (getConfig().getBoolean("update-checker.enabled", true)) {
            checkForUpdates(false);
        }
    }

    /**
     * Called when the plugin is disabled. Cleans up all resources.
     */
    @Override
    public void onDisable() {
        // onEnable may have failed before the animator was created, so it can be null here.
        if (treeAnimator != null) {
            treeAnimator.cleanup();
        }
        getLogger().info("Timbr disabled");
    }

    /**
     * Initiates an asynchronous update check.
     *
     * @param notifySender Whether to notify about up-to-date status
     */
    public void checkForUpdates(boolean notifySender) {
        // Returns when called before onEnable has created the checker.
        if (updateChecker == null) return;

        String modrinthId = getConfig().getString("update-checker.modrinth-id", "");
        String spigotIdStr = getConfig().getString("update-checker.spigot-resource-id", "");
        // A missing, blank or non-numeric Spigot id parses to 0, and 0 means no Spigot check.
        int spigotId = 0;
        try {
            spigotId = Integer.parseInt(spigotIdStr);
        } catch (NumberFormatException ignored) {}

        // With neither source configured, no async check is started and the callback never runs.
        if (modrinthId.isEmpty() && spigotId <= 0) return;

        // An empty Modrinth id is passed as null, so the checker sees an unset id rather than an
        // empty one.
        updateChecker.checkAsync(modrinthId.isEmpty() ? null : modrinthId, spigotId, (source, version, url) -> {
            if (source != null && url != null) {
                String msg = "New " + source + " version available: " + version;
                if (notifySender) {
                    getLogger().info(msg + " - " + url);
                } else {
                    getLogger().info("[UpdateChecker] " + msg + " - " + url);
                }
            } else if (notifySender) {
                getLogger().info("Timbr is up to date! (v" + getDescription().getVersion() + ")");
            }
        });
    }

    /**
     * Gets the singleton instance of the plugin.
     *
     * @return The plugin instance
     */
    public static TreeCapitator getInstance() {
        return instance;
    }

    /**
     * Checks if the server supports BlockDisplay entities.
     *
     * @return true if BlockDisplay is supported, false otherwise
     */
    public boolean useBlockDisplays() {
        return useBlockDisplays;
    }

    /**
     * Merges default config values into the user's existing config file.
     * Only adds keys that are missing from the user's config.
     */
    private void upgradeConfig() {
        InputStream defaultStream = getResource("config.yml");
        if (defaultStream == null) return;

        try {
            YamlConfiguration defaults = YamlConfiguration
                    .loadConfiguration(new InputStreamReader(defaultStream,
                            StandardCharsets.UTF_8));
            FileConfiguration config = getConfig();

            boolean changed = mergeSection(defaults, config, "");
            if (changed) {
                saveConfig();
                getLogger().info("Config upgraded: added any missing options from the latest defaults.");
            }
        } catch (Exception e) {
            getLogger().warning("Failed to upgrade config: " + e.getMessage());
        } finally {
            try {
                defaultStream.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Recursively merges missing keys from source section to target section.
     *
     * @param from Source configuration section (defaults)
     * @param to Target configuration section (user config)
     * @param path Current path for nested sections
     * @return true if any changes were made
     */
    private boolean mergeSection(ConfigurationSection from,
                                  ConfigurationSection to,
                                  String path) {
        boolean changed = false;
        for (String key : from.getKeys(false)) {
            String fullKey = path.isEmpty() ? key : path + "." + key;
            if (from.isConfigurationSection(key)) {
                // A default section replaces a plain value that the user has under the same key
                // with an empty section, and that value is lost.
                if (!to.isConfigurationSection(key)) {
                    to.createSection(key);
                }
                // The OR-assignment keeps changed true once any nested level adds a key.
                changed |= mergeSection(from.getConfigurationSection(key), to.getConfigurationSection(key), fullKey);
            } else if (!to.contains(key, true)) {
                to.set(key, from.get(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Parses the Bukkit version string to determine BlockDisplay support.
     *
     * @param bukkitVersion The Bukkit version string
     * @return true if BlockDisplay is supported (1.19.4+) or the version is unknown, false otherwise
     */
    private boolean parseBlockDisplaySupport(String bukkitVersion) {
        if (bukkitVersion == null || bukkitVersion.isEmpty()) {
            return true;
        }
        // Drops any suffix after the first dash, so "1.20.4-R0.1-SNAPSHOT" gives "1.20.4", then
        // major 1 and minor 20.
        String core = bukkitVersion.split("-")[0];
        String[] parts = core.split("\\.");
        // A single number with no dot counts as unrecognized; the throw is caught in onEnable,
        // which then falls back to BlockDisplay mode.
        if (parts.length < 2) {
            throw new NumberFormatException("Unrecognized version format: " + bukkitVersion);
        }
        int major = Integer.parseInt(parts[0]);
        int minor = Integer.parseInt(parts[1]);
        int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        // Display entities came with 1.19.4: true for it and later and for any major version above
        // 1. For example "1.19.3" gives false and "1.19.4" and "1.20" give true.
        return major > 1 || (major == 1 && (minor > 19 || (minor == 19 && patch >= 4)));
    }
}
