package com.brivitec.dev.timbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivitec.dev.timbr.scheduler.SchedulerUtil;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** What the plugin sets up when the server enables it, and what it leaves when disabled. */
class StartStopTest {

    @Test
    void enableSetsUpFilesMetricsAndCommandAndDisableClearsThem() throws Exception {
        try (TestServer t = TestServer.started()) {
            assertTrue(t.plugin.isEnabled());
            assertTrue(new File(t.dataFolder, "config.yml").isFile());
            assertTrue(new File(t.dataFolder, "custom-trees.yml").isFile());
            assertTrue(t.log().contains("INFO Animation mode: BlockDisplay"));
            // The test server is neither Paper nor Folia, so the plain Bukkit scheduler is used.
            assertTrue(t.log().contains("INFO Scheduler: Bukkit (Paper=false, Folia=false)"));
            // bStats was set up: it gave this server an id in its own config, and stays switched off
            YamlConfiguration bStats = YamlConfiguration.loadConfiguration(
                    new File(t.server.getPluginsFolder(), "bStats/config.yml"));
            // A server id is written into the file, while the enabled: false written by TestServer
            // is kept.
            assertNotNull(bStats.getString("serverUuid"));
            assertFalse(bStats.getBoolean("enabled", true));
            assertNotNull(t.server.getPluginManager().getCommand("timbr").getExecutor());
            assertEquals(t.plugin, TreeCapitator.getInstance());
            // Tasks for the global region run for the plugin
            boolean[] ran = {false};
            // The task runs on a tick, not at once, so one tick must pass before ran is checked.
            SchedulerUtil.runGlobalTask(() -> ran[0] = true);
            t.server.tick();
            assertTrue(ran[0]);

            t.server.getPluginManager().disablePlugin(t.plugin);
            // The instance is set at enable and cleared at disable.
            assertNull(TreeCapitator.getInstance());
            assertTrue(t.log().contains("INFO Timbr disabled"));
        }
    }
}
