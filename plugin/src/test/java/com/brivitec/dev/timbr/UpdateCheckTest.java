/*
 * Runs the plugin's update checker end to end against a local UpdateService that answers Modrinth
 * and Spigot version lookups at service.baseUrl(). Each test adds versions and starts the service,
 * then starts a TestServer whose config.yml, written by started, points both APIs at it. Results
 * are read from the server log or from player messages. The checks run asynchronously, so await
 * polls for them, and the service is stopped after each test.
 */
package com.brivitec.dev.timbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.update.UpdateService;

/** Update checks through the plugin, against the stand-in update service in stubs/update-service. */
class UpdateCheckTest {
    /**
     * JUnit makes a new test instance for each test method by default, so every test gets its own
     * service and request count.
     */
    private final UpdateService service = new UpdateService();

    /**
     * failedLookupIsOnlyWarnedAbout already stops the service itself, so stop runs a second time
     * there.
     */
    @AfterEach
    void stopService() {
        service.stop();
    }

    @Test
    void startupCheckLogsTheNewerVersionWithItsPage() throws Exception {
        // Modrinth has 1.2.0, which is newer than Spigot's 1.1.0, and the plugin reports only the
        // Modrinth one.
        service.addModrinthVersion("timbr", "1.0.0").addModrinthVersion("timbr", "1.2.0")
                .setSpigotVersion("42", "1.1.0").start();
        try (TestServer t = started(true, false, "timbr", "42")) {
            await(() -> has(t, "INFO [UpdateChecker] New Modrinth version available: 1.2.0 - https://modrinth.com/plugin/timbr/version/1.2.0"));
        }
        // Nothing newer on Modrinth: Spigot is asked next
        service.addModrinthVersion("old", "1.0.0");
        try (TestServer t = started(true, false, "old", "42")) {
            await(() -> has(t, "INFO [UpdateChecker] New Spigot version available: 1.1.0 - https://www.spigotmc.org/resources/42/"));
        }
    }

    @Test
    void noIdsMeansNothingIsAsked() throws Exception {
        service.start();
        // The checker is enabled but both ids are empty, so neither startup nor an operator's
        // command may send a request.
        try (TestServer t = started(true, false, "", "")) {
            Player op = t.server.addPlayer("Op", new Location(t.world, 0, 65, 0));
            op.setOp(true);
            t.server.dispatchCommand(op, "timbr");
            assertEquals(0, service.requests());
        }
    }

    @Test
    void commandChecksForPermittedSendersOnly() throws Exception {
        service.addModrinthVersion("timbr", "1.0.0").start();
        // The checker is disabled, so there is no startup check and the request count can only
        // come from the command.
        try (TestServer t = started(false, false, "timbr", "")) {
            Player alex = t.server.addPlayer("Alex", new Location(t.world, 0, 65, 0));
            t.server.dispatchCommand(alex, "timbr");
            assertEquals(List.of("§cYou don't have permission to use this command."), alex.getMessages());
            assertEquals(0, service.requests());

            alex.setOp(true);
            t.server.dispatchCommand(alex, "timbr");
            // Index 1, because the permission refusal from the first dispatch is still at index 0.
            assertEquals("§eChecking for Timbr updates... the result will be shown in the console.", alex.getMessages().get(1));
            // The only published version is 1.0.0, the same as the running version, so the console
            // reports it as current.
            await(() -> has(t, "INFO Timbr is up to date! (v1.0.0)"));
        }
    }

    @Test
    void joinNoticeGoesToOperatorsWhenANewerVersionExists() throws Exception {
        service.addModrinthVersion("timbr", "1.0.0").start();
        // Startup checks are off and join notices are on, so every counted request comes from a
        // join.
        try (TestServer t = started(false, true, "timbr", "")) {
            // timbr.update without being an operator is not enough
            Player alex = join(t, "Alex", false);
            assertEquals(0, service.requests());

            // Nothing newer yet: no notice
            Player early = join(t, "Early", true);
            // Waiting for Early's request to be answered before 1.1.0 is added keeps Early's check
            // from seeing the newer version and getting the notice.
            await(() -> service.requests() == 1);

            service.addModrinthVersion("timbr", "1.1.0");
            Player op = join(t, "Op", true);
            await(() -> op.getMessages().contains("§7  §fUpdate page: §d§nhttps://modrinth.com/plugin/timbr/version/1.1.0"));
            assertTrue(op.getMessages().contains("§7  §fCurrent: §c1.0.0 §7→ §aLatest: §e1.1.0"));
            assertTrue(early.getMessages().isEmpty());
            assertTrue(alex.getMessages().isEmpty());
        }
    }

    @Test
    void failedLookupIsOnlyWarnedAbout() throws Exception {
        service.addModrinthVersion("timbr", "2.0.0").setSpigotVersion("42", "2.0.0").start();
        // Versions are set, but the service is down before the plugin starts, so both lookups fail
        // to connect.
        service.stop();
        try (TestServer t = started(true, false, "timbr", "42")) {
            // Modrinth fails first, then Spigot is asked
            await(() -> t.log().stream().anyMatch(l -> l.startsWith("WARNING Update check on Spigot failed: java.net.ConnectException")));
            assertTrue(t.log().stream().anyMatch(l -> l.startsWith("WARNING Update check on Modrinth failed: java.net.ConnectException")));
            assertFalse(t.log().stream().anyMatch(l -> l.contains("[UpdateChecker]") || l.contains("up to date")));
        }
    }

    @Test
    void versionComparison() {
        // These cases pin the comparison down: 1.10 is newer than 1.9, a longer version beats its
        // own prefix, and equal versions are not newer.
        assertTrue(UpdateChecker.isNewer("1.2.1", "1.2"));
        assertFalse(UpdateChecker.isNewer("1.2", "1.2.1"));
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"));
        assertFalse(UpdateChecker.isNewer("1.9", "1.10"));
        assertFalse(UpdateChecker.isNewer("1.2.0", "1.2.0"));
    }

    /** The plugin enabled with just the update-checker settings in its config.yml, pointing at the service. */
    private TestServer started(boolean enabled, boolean notifyJoin, String modrinthId, String spigotId) throws Exception {
        TestServer t = new TestServer(true);
        // The file is written before start so the plugin reads it on enable. The ids are quoted so
        // that 42 stays a YAML string and an empty id stays "" instead of null.
        t.writeDataFile("config.yml", "update-checker:\n"
                + "  enabled: " + enabled + "\n"
                + "  notify-join: " + notifyJoin + "\n"
                + "  modrinth-id: \"" + modrinthId + "\"\n"
                + "  spigot-resource-id: \"" + spigotId + "\"\n"
                + "  modrinth-api: \"" + service.baseUrl() + "\"\n"
                + "  spigot-api: \"" + service.baseUrl() + "\"\n");
        return t.start();
    }

    /**
     * A player with timbr.update joins. addPlayer calls the join event before a test can make the player an
     * operator or give a permission, so the event is called here for a player who already has them.
     */
    private static Player join(TestServer t, String name, boolean op) {
        // The player is made directly instead of through addPlayer, so the player is not added to
        // the world or to the online players.
        Player player = new Player(t.server, name, new Location(t.world, 0, 65, 0));
        player.setOp(op);
        player.setPermission("timbr.update", true);
        t.server.getPluginManager().callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    private static boolean has(TestServer t, String line) {
        // This needs an exact whole-line match, unlike the startsWith checks in
        // failedLookupIsOnlyWarnedAbout.
        return t.log().contains(line);
    }

    /** Waits until the condition holds, for up to 5 seconds: the checks run on async workers. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one that already holds returns at once.
        // Otherwise it is polled every 10 ms, and the test fails with "timed out waiting" after
        // 5000 ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting");
            Thread.sleep(10);
        }
    }
}
