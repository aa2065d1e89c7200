/*
 * Checks what the plugin writes back to config.yml when it enables. Each test writes the file into
 * the data folder before start(), because the file is only read at enable. It then reloads the
 * saved file from disk and reads the server log. A file without config-version is migrated to
 * version 3 and keeps the player's own values. A version-3 file skips the migration and only gains
 * the options it lacks.
 */
package com.brivitec.dev.timbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** An older or incomplete config.yml brought up to date when the plugin enables. */
class ConfigUpgradeTest {

    @Test
    void oldConfigIsMigratedAndSaved() throws Exception {
        try (TestServer t = new TestServer(true)) {
            // There is no config-version key, so this file counts as older than version 3 and goes
            // through the migration.
            t.writeDataFile("config.yml", """
                    sneak-behavior: INVERTED
                    animation:
                      enabled: false
                      fell-mode: LAYDOWN
                    limits:
                      max-logs: 64
                    """);
            t.start();

            // The file is read back from disk rather than from the plugin's live config, so these
            // assertions check what the upgrade actually saved.
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(t.dataFolder, "config.yml"));
            assertEquals(3, saved.getInt("config-version"));
            // The old LAYDOWN fell-mode comes out as INSTANT, yet the laydown slide distance is
            // still filled in from the defaults.
            assertEquals("INSTANT", saved.getString("animation.fell-mode"));
            assertFalse(saved.getBoolean("animation.enabled"));
            assertEquals(1.5, saved.getDouble("animation.laydown.slide-distance"));
            assertTrue(saved.getBoolean("feedback.show-actionbar"));
            assertTrue(saved.getBoolean("compatibility.worldguard"));
            assertEquals("INVERTED", saved.getString("sneak-behavior"));
            assertEquals(64, saved.getInt("limits.max-logs"));
            assertTrue(t.log().contains("INFO Config migration completed to version 3"));
        }
    }

    @Test
    void currentConfigMissingKeysGetsThemFromTheDefaults() throws Exception {
        try (TestServer t = new TestServer(true)) {
            t.writeDataFile("config.yml", """
                    config-version: 3
                    requirements:
                      min-leaves: 9
                    """);
            t.start();

            YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(t.dataFolder, "config.yml"));
            assertEquals(9, saved.getInt("requirements.min-leaves"));
            assertTrue(saved.getBoolean("requirements.require-axe"));
            assertEquals(256, saved.getInt("limits.max-logs"));
            assertEquals("REQUIRED", saved.getString("sneak-behavior"));
            // No migration line is logged: a file already at version 3 only gets the merge of
            // missing keys.
            assertFalse(t.log().stream().anyMatch(line -> line.contains("Migrating config")));
            assertTrue(t.log().contains("INFO Config upgraded: added missing options from the latest defaults."));
        }
    }
}
