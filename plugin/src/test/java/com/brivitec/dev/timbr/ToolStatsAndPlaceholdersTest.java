/*
 * Checks the per-axe cooldown and felling stats read through ToolMetadataManager, and the
 * PlaceholderAPI expansion that reports them. Stats go on the axe held at each felling. The second
 * test therefore switches hotbar slots to split two fellings between two axes. It then queries the
 * server totals, the held axe and an axe by slot. The expansion exists only when PlaceholderAPI is
 * enabled before start(), and disabling the plugin unregisters it.
 */
package com.brivitec.dev.timbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivitec.dev.timbr.placeholder.TimbrPlaceholderExpansion;
import com.brivitec.dev.timbr.tool.ToolMetadataManager;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;

/** The tool cooldown and stats kept on the axe, and the PlaceholderAPI expansion that shows them. */
class ToolStatsAndPlaceholdersTest {

    @Test
    void cooldownRefusesASecondFellingUntilItHasPassedAlsoOnAnAxeThatTakesNoWear() throws Exception {
        try (TestServer t = TestServer.started()) {
            // A 400 ms cooldown is short enough for the later Thread.sleep to outlast it.
            t.plugin.getConfig().set("cooldown.ms", 400L);
            // The fresh axe gets no meta from wear: the cooldown and stats still go on it
            t.plugin.getConfig().set("balancing.apply-durability", false);
            t.plantOak(0, 0, 5);
            t.plantOak(6, 6, 5);
            Player player = t.choppingPlayer();

            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            t.runUntilFallen();
            // This top log of the second oak is hit right after the first felling ends, so it
            // meets the cooldown.
            t.server.breakBlock(player, t.world.getBlockAt(6, 69, 6));
            assertTrue(last(player).startsWith("§cTool on cooldown: §e"));
            ItemStack axe = player.getInventory().getItemInMainHand();
            assertEquals(0, ((Damageable) axe.getItemMeta()).getDamage());
            // Stats count trees and logs only: one tree and its 5 logs, with none of its 25
            // leaves.
            assertEquals(1, ToolMetadataManager.getTreesFelled(axe));
            assertEquals(5, ToolMetadataManager.getTotalLogs(axe));
            t.server.tick(5);
            // Only the hit log broke, the vanilla way
            assertEquals(4, t.count(Material.OAK_LOG));

            // No ticks run during the wait, so the cooldown passes on the wall clock: 450 ms is
            // more than the 400 set above.
            Thread.sleep(450);
            t.server.breakBlock(player, t.world.getBlockAt(6, 65, 6));
            t.runUntilFallen();
            assertEquals(0, t.count(Material.OAK_LOG));
        }
    }

    @Test
    void statsOnTheAxeAndServerTotalsShowInPlaceholders() throws Exception {
        try (TestServer t = new TestServer(true)) {
            // PlaceholderAPI is enabled before start(), so the plugin finds it at enable and
            // registers its expansion.
            t.server.getPluginManager().setOtherPluginEnabled("PlaceholderAPI", true);
            t.start();
            // A one-minute cooldown keeps the first axe on cooldown for the rest of the test.
            t.plugin.getConfig().set("cooldown.ms", 60_000L);
            t.plantOak(0, 0, 5);
            // Height 4, so this tree has 4 logs.
            t.plantOak(6, 6, 4);
            Player player = t.choppingPlayer();
            ItemStack axe = player.getInventory().getItemInMainHand();

            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            t.runUntilFallen();
            // The second axe fells the second tree: the first is on cooldown
            player.getInventory().setItem(1, new ItemStack(Material.IRON_AXE));
            t.server.selectHotbarSlot(player, 1);
            t.server.breakBlock(player, t.world.getBlockAt(6, 65, 6));
            t.runUntilFallen();
            t.server.selectHotbarSlot(player, 0);

            TimbrPlaceholderExpansion papi = t.plugin.getPlaceholderExpansion();
            assertTrue(papi.isRegistered());
            // These are server-wide totals, summed over both axes.
            assertEquals("2", papi.onPlaceholderRequest(player, "trees_felled"));
            // Logs alone: 5 + 4
            assertEquals("9", papi.onPlaceholderRequest(player, "logs_felled"));
            // The held axe is the first one again, back in slot 0, which felled the 5-log oak.
            assertEquals("1", papi.onPlaceholderRequest(player, "hand_tool_trees_felled"));
            assertEquals("5", papi.onPlaceholderRequest(player, "hand_tool_total_logs"));
            // The value is the milliseconds left of the one-minute cooldown, a little under 60 000
            // after the ticks run since the felling.
            long cooldown = Long.parseLong(papi.onPlaceholderRequest(player, "hand_tool_cooldown"));
            assertTrue(cooldown > 50_000 && cooldown <= 60_000);
            // tool_<n>_ reads the item in inventory slot n, here the second axe with its 4-log
            // tree. The empty slot 7 answers 0, while slot 36 and a non-numeric index answer null.
            assertEquals("1", papi.onPlaceholderRequest(player, "tool_1_trees"));
            assertEquals("4", papi.onPlaceholderRequest(player, "tool_1_logs"));
            assertEquals("0", papi.onPlaceholderRequest(player, "tool_1_level"));
            assertFalse("0".equals(papi.onPlaceholderRequest(player, "tool_1_cooldown")));
            assertEquals("0", papi.onPlaceholderRequest(player, "tool_7_trees"));
            assertEquals("1.0.0", papi.onPlaceholderRequest(player, "version"));
            assertEquals("yes", papi.onPlaceholderRequest(player, "enabled"));
            assertEquals("Bukkit", papi.onPlaceholderRequest(player, "scheduler"));
            assertNull(papi.onPlaceholderRequest(player, "unknown"));
            assertNull(papi.onPlaceholderRequest(player, "tool_36_trees"));
            assertNull(papi.onPlaceholderRequest(player, "tool_x_trees"));
            // The expansion answers under the identifier timbr inside %timbr_...% strings.
            assertEquals("2 trees", PlaceholderExpansion.setPlaceholders(player, "%timbr_trees_felled% trees"));
            // Asked with no player, as PlaceholderAPI does where there is none
            assertEquals(" trees", PlaceholderExpansion.setPlaceholders(null, "%timbr_trees_felled% trees"));

            t.server.getPluginManager().disablePlugin(t.plugin);
            // Disabling the plugin unregisters the expansion object that was fetched earlier.
            assertFalse(papi.isRegistered());
        }
    }

    @Test
    void noExpansionWithoutPlaceholderApi() throws Exception {
        try (TestServer t = TestServer.started()) {
            // PlaceholderAPI was not enabled before start, so no expansion is created.
            assertNull(t.plugin.getPlaceholderExpansion());
        }
    }

    private static String last(Player player) {
        return player.getActionBars().get(player.getActionBars().size() - 1);
    }
}
