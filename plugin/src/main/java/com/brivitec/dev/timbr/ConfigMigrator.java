package com.brivitec.dev.timbr;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Handles configuration migration between config versions.
 * Updates the config when new options are added or the structure changes.
 */
public final class ConfigMigrator {
    /**
     * Bump this with each new migrateVxtoVy case; migrate() stamps this value after running steps,
     * so a missing case would be skipped yet recorded as done.
     */
    private static final int CURRENT_VERSION = 3;
    private final TreeCapitator plugin;

    public ConfigMigrator(TreeCapitator plugin) {
        this.plugin = plugin;
    }

    /**
     * Performs config migration if needed.
     * Checks the config version and runs appropriate migrations.
     */
    public void migrate() {
        FileConfiguration config = plugin.getConfig();
        // A config with no config-version key is treated as version 1, so every step from v1 runs
        // on it.
        int fromVersion = config.getInt("config-version", 1);

        // Configs already at or above this version are left untouched and not saved, including
        // ones written by a newer build.
        if (fromVersion >= CURRENT_VERSION) {
            return; // No migration needed
        }

        plugin.getLogger().info("Migrating config from version " + fromVersion + " to " + CURRENT_VERSION);

        // Run migrations sequentially
        for (int v = fromVersion; v < CURRENT_VERSION; v++) {
            // Steps run in order, each assuming the previous one has run; a v1 config goes through
            // v1->v2 and then v2->v3 before the version is set to 3.
            runMigration(v, config);
        }

        // Update version
        config.set("config-version", CURRENT_VERSION);
        // Version is written only after all steps, so a throw partway through leaves the old
        // version and the whole chain reruns next load.
        plugin.saveConfig();
        plugin.getLogger().info("Config migration completed to version " + CURRENT_VERSION);
    }

    private void runMigration(int fromVersion, FileConfiguration config) {
        // Versions with no case fall through silently; the loop still advances past them.
        switch (fromVersion) {
            case 1 -> migrateV1toV2(config);
            case 2 -> migrateV2toV3(config);
        }
    }

    /**
     * Migration from v1 to v2.
     * Adds animation section and related options if missing.
     */
    private void migrateV1toV2(FileConfiguration config) {
        plugin.getLogger().info("Running migration v1 -> v2: Adding animation and feedback sections");
        
        // Check if animation settings are missing
        if (!config.isConfigurationSection("animation")) {
            // Missing sections are only reported here; mergeDefaults fills them in at the end of
            // this step.
            plugin.getLogger().warning("animation section missing, will be added from defaults");
        }

        // Check if effects settings are missing
        if (!config.isConfigurationSection("effects")) {
            plugin.getLogger().warning("effects section missing, will be added from defaults");
        }

        // Add feedback settings if missing
        if (!config.isConfigurationSection("feedback")) {
            // Only the actionbar key is set here; any other feedback keys come from mergeDefaults
            // below.
            config.set("feedback.show-actionbar", true);
            plugin.getLogger().info("Added feedback.show-actionbar: true");
        }

        // Check if the remaining sections are missing
        if (!config.isConfigurationSection("compatibility")) {
            plugin.getLogger().warning("compatibility section missing, will be added from defaults");
        }

        if (!config.isConfigurationSection("chopping-difficulty")) {
            plugin.getLogger().warning("chopping-difficulty section missing, will be added from defaults");
        }

        if (!config.isConfigurationSection("update-checker")) {
            plugin.getLogger().warning("update-checker section missing, will be added from defaults");
        }

        // Merge defaults for any missing keys
        mergeDefaults(config);
    }

    /**
     * Migration from v2 to v3.
     * Restructures animation config with new laydown settings and direction-mode.
     */
    private void migrateV2toV3(FileConfiguration config) {
        plugin.getLogger().info("Running migration v2 -> v3: Restructuring animation config");

        // Map old 'animation.enabled' onto 'animation.fell-mode'
        // enabled: false -> fell-mode: INSTANT
        if (config.contains("animation.enabled")) {
            // Only an explicit false switches to INSTANT; true leaves any existing fell-mode as it
            // is, and the old enabled key is kept.
            boolean wasEnabled = config.getBoolean("animation.enabled");
            if (!wasEnabled) {
                config.set("animation.fell-mode", "INSTANT");
            }
        }

        // Add new laydown settings section
        if (!config.contains("animation.laydown")) {
            // These values repeat the LaydownConfig fallbacks so the written file matches what is
            // read when the keys are absent.
            config.createSection("animation.laydown");
            config.set("animation.laydown.fall-speed", 1.0);
            config.set("animation.laydown.slide-distance", 1.5);
            config.set("animation.laydown.break-into-ground", true);
            config.set("animation.laydown.require-clear-path", true);
            plugin.getLogger().info("Added animation.laydown section with defaults");
        }

        // Add direction-mode if missing
        if (!config.contains("animation.direction-mode")) {
            config.set("animation.direction-mode", "LEAN");
            plugin.getLogger().info("Added animation.direction-mode: LEAN");
        }

        // Add new lifecycle limits
        if (!config.contains("animation.max-animated-logs")) {
            // Same numbers as the AnimationConfig fallbacks, 128 logs and 150 leaves.
            config.set("animation.max-animated-logs", 128);
        }
        if (!config.contains("animation.max-animated-leaves")) {
            config.set("animation.max-animated-leaves", 150);
        }

        // Add feedback section
        if (!config.contains("feedback")) {
            config.createSection("feedback");
            config.set("feedback.show-actionbar", true);
            plugin.getLogger().info("Added feedback section with defaults");
        }

        // Merge defaults for any missing keys
        mergeDefaults(config);
    }

    /**
     * Merges default config values for any keys that are missing.
     */
    private void mergeDefaults(FileConfiguration config) {
        // A missing bundled config.yml leaves the config as the explicit steps set it; merging is
        // skipped without a warning.
        try (InputStream defaultStream = plugin.getResource("config.yml")) {
            if (defaultStream == null) {
                return;
            }

            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));

            // Get all keys from defaults
            for (String key : defaults.getKeys(true)) {
                // If key doesn't exist in current config, set the default (true: getConfig()'s own
                // defaults do not count)
                if (!config.contains(key, true)) {
                    // Only keys absent from the user config are added; values the user already set
                    // are never overwritten.
                    config.set(key, defaults.get(key));
                }
            }
        } catch (Exception e) {
            // Merge failures are logged and swallowed so migrate() still stamps the new version
            // and saves.
            plugin.getLogger().warning("Failed to merge defaults during migration: " + e.getMessage());
        }
    }
}
