package com.brivitec.dev.timbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;

import com.griefcraft.lwc.LWC;
import com.palmergames.bukkit.towny.TownyAPI;
import com.sk89q.worldguard.WorldGuard;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

/**
 * Felling stops where another plugin protects the blocks. The stand-in protection plugins keep their
 * state from test to test, but it lies in the world of the test that set it.
 */
class ProtectionTest {

    /** Another plugin's guard: it cancels breaks from a height up, at HIGHEST, so after Timbr took the player's own. */
    public static final class GuardAbove implements Listener {
        /**
         * Set per case before the chop; the guard cancels breaks at this y and above.
         */
        public int fromY;

        @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
        public void onBreak(BlockBreakEvent event) {
            if (event.getBlock().getY() >= fromY) event.setCancelled(true);
        }
    }

    @Test
    void cancelledBreaksOfAnotherPluginKeepTheirBlocks() throws Exception {
        try (TestServer t = started()) {
            Player alex = t.choppingPlayer();
            GuardAbove guard = new GuardAbove();
            // Registered under Timbr for want of another loaded plugin: only the guard's priority counts
            t.server.getPluginManager().registerEvents(guard, t.plugin);

            // From y 65 the stump itself is guarded, so nothing comes down and the refusal is
            // shown.
            guard.fromY = 65;
            t.plantOak(0, 0, 5);
            t.server.breakBlock(alex, t.world.getBlockAt(0, 65, 0));
            t.runUntilFallen();
            assertEquals(5, t.count(Material.OAK_LOG));
            assertEquals(25, t.count(Material.OAK_LEAVES));
            assertTrue(alex.getActionBars().contains("§cCannot fell tree here (protected area)"));

            // The top log and the two upper layers of leaves are guarded; the rest comes down
            guard.fromY = 69;
            // The same oak is chopped again, unplanted, since the first chop left it whole.
            t.server.breakBlock(alex, t.world.getBlockAt(0, 65, 0));
            t.runUntilFallen();
            assertEquals(1, t.count(Material.OAK_LOG));
            // Guarded from y 69 are the 8 leaves around the top log at y 69 and the 9 above it at
            // y 70.
            assertEquals(8 + 9, t.count(Material.OAK_LEAVES));
            assertEquals(4, t.dropped(Material.OAK_LOG));
        }
    }

    @Test
    void eachProtectionPluginDeniesUnlessItAllowsOrIsSwitchedOff() throws Exception {
        try (TestServer t = started()) {
            Player alex = t.choppingPlayer();
            Player steve = t.server.addPlayer("Steve", new Location(t.world, 8, 65, 8));
            // The box spans x and z from -1 to 1 and y 65 to 70, covering the trunk and every
            // leaf.
            Block from = t.world.getBlockAt(-1, 65, -1);
            Block to = t.world.getBlockAt(1, 70, 1);
            Block[] trunk = new Block[5];
            for (int i = 0; i < 5; i++) trunk[i] = t.world.getBlockAt(0, 65 + i, 0);

            // Each key is also the name of its compatibility switch in the config.
            Map<String, Consumer<Player>> ownedBy = new LinkedHashMap<>();
            ownedBy.put("worldguard", p -> WorldGuard.setRegion(from, to, p));
            ownedBy.put("griefprevention", p -> GriefPrevention.setClaim(from, to, p));
            ownedBy.put("towny", p -> TownyAPI.setPlot(from, to, p));
            ownedBy.put("lwc", p -> LWC.protect(p, trunk));
            ownedBy.forEach((key, owner) -> {
                owner.accept(steve);
                assertFalse(fells(t, alex), key + " denies Alex");
                t.plugin.getConfig().set("compatibility." + key, false);
                assertTrue(fells(t, alex), key + " switched off");
                t.plugin.getConfig().set("compatibility." + key, true);
                // Each plugin's area is left owned by the chopping player, so it does not block
                // the plugins checked after it.
                owner.accept(alex);
                assertTrue(fells(t, alex), key + " allows Alex");
            });
        }
    }

    /** The plugin with WorldGuard, GriefPrevention, Towny and LWC enabled by name before the first felling. */
    private static TestServer started() throws Exception {
        TestServer t = TestServer.started();
        // These plugins are enabled only after start(); felling still checks them.
        for (String name : new String[] {"WorldGuard", "GriefPrevention", "Towny", "LWC"}) {
            t.server.getPluginManager().setOtherPluginEnabled(name, true);
        }
        return t;
    }

    /** Plants the oak at the origin (again), has the player chop its trunk and says whether it came down. */
    private static boolean fells(TestServer t, Player player) {
        // Replanting overwrites the trunk and fills only air with leaves, so a partly felled oak
        // is made whole again.
        t.plantOak(0, 0, 5);
        t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
        t.runUntilFallen();
        // True only when no oak log at all is left in the counted box.
        return t.count(Material.OAK_LOG) == 0;
    }
}
