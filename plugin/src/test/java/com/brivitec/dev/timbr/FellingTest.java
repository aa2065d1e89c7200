/*
 * Drives the plugin through block breaks on the test server, then checks the world, the drops, the
 * axe, the hunger and the action-bar messages. Under the defaults the tree is replaced by block
 * displays that tilt and then vanish, leaving only the drops. In each refusal case the hit block
 * still breaks the vanilla way while the rest of the tree stands. Config values are changed on the
 * live plugin between breaks, and the next break uses them.
 */
package com.brivitec.dev.timbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

/** Felling a tree through the listener, and the refusals it answers with an action-bar message. */
class FellingTest {

    @Test
    void sneakingPlayerWithAxeFellsWholeOak() throws Exception {
        try (TestServer t = TestServer.started()) {
            // Height 5 gives logs at y 65 to 69 and 8 + 8 + 9 = 25 leaves at y 68 to 70.
            t.plantOak(0, 0, 5);
            Player player = t.choppingPlayer();

            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            // Default fell-mode INSTANT on a server with display entities: the blocks become displays that tilt
            t.server.tick(20);
            // After 20 ticks at least one display has a non-identity left rotation, so the fall
            // animation has begun.
            assertFalse(t.world.getEntitiesByClass(BlockDisplay.class).stream()
                    .allMatch(d -> d.getTransformation().getLeftRotation().equals(new Quaternionf())));
            t.runUntilFallen();

            assertTrue(t.world.getEntitiesByClass(BlockDisplay.class).isEmpty());
            assertEquals(0, t.count(Material.OAK_LOG));
            assertEquals(0, t.count(Material.OAK_LEAVES));
            assertEquals(5, t.dropped(Material.OAK_LOG));
            ItemStack axe = player.getInventory().getItemInMainHand();
            // The axe wears one point per log felled; leaves add no wear.
            assertEquals(5, ((Damageable) axe.getItemMeta()).getDamage());
            // 5 logs and 25 leaves at the default 0.005 per block
            assertEquals(0.005 * (5 + 25), player.getExhaustion(), 1e-6);
            assertTrue(player.getActionBars().contains("§aFelling tree: ██████████ §e100%"));
            assertTrue(player.getActionBars().contains("§aTree felled completely!"));
        }
    }

    @Test
    void unbreakingSpreadsTheAxesWear() throws Exception {
        try (TestServer t = TestServer.started()) {
            t.plantOak(0, 0, 5);
            Player player = t.choppingPlayer();
            ItemStack axe = player.getInventory().getItemInMainHand();
            axe.addUnsafeEnchantment(Enchantment.getByKey(NamespacedKey.minecraft("unbreaking")), 3);

            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            t.runUntilFallen();

            // 5 logs at Unbreaking III: ceil(5 / 4)
            assertEquals(2, ((Damageable) axe.getItemMeta()).getDamage());
        }
    }

    @Test
    void refusalsLeaveTheTreeAndSayWhy() throws Exception {
        try (TestServer t = TestServer.started()) {
            t.plantOak(0, 0, 5);
            Player player = t.choppingPlayer();

            // The top log is hit without sneaking, so only that log breaks.
            player.setSneaking(false);
            t.server.breakBlock(player, t.world.getBlockAt(0, 69, 0));
            assertEquals("§7Sneak to fell the tree", last(player));

            player.setSneaking(true);
            player.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
            t.server.breakBlock(player, t.world.getBlockAt(0, 68, 0));
            assertEquals("§cYou need an axe to fell trees", last(player));

            // A lone log with no leaves is not a natural tree
            t.world.getBlockAt(6, 65, 6).setType(Material.OAK_LOG);
            player.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));
            t.server.breakBlock(player, t.world.getBlockAt(6, 65, 6));
            t.server.tick(2);
            assertEquals("§cNot a natural tree", last(player));

            t.plantOak(-6, -6, 5);
            // The limit is set after enable and applies to the next felling with no reload.
            t.plugin.getConfig().set("limits.max-logs", 3);
            t.server.breakBlock(player, t.world.getBlockAt(-6, 65, -6));
            t.server.tick(2);
            assertEquals("§cTree too large (max 3 logs)", last(player));
            // The logs hit are broken the vanilla way, a refused tree's hit log too; the rest stays
            assertEquals(3 + 4, t.count(Material.OAK_LOG));
            // The four drops are the vanilla-broken hits at (0, 69, 0), (0, 68, 0), (6, 65, 6) and
            // (-6, 65, -6); the leaves of both oaks are untouched.
            assertEquals(4, t.dropped(Material.OAK_LOG));
            assertEquals(25 + 25, t.count(Material.OAK_LEAVES));
        }
    }

    @Test
    void invertedSneakLetsTheVanillaBreakThrough() throws Exception {
        try (TestServer t = TestServer.started()) {
            t.plugin.getConfig().set("sneak-behavior", "INVERTED");
            t.plantOak(0, 0, 5);
            Player player = t.choppingPlayer();

            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            // With INVERTED, a sneaking player breaks only the hit log and gets no action-bar
            // message at all.
            t.server.tick(100);

            assertEquals(4, t.count(Material.OAK_LOG));
            assertEquals(1, t.dropped(Material.OAK_LOG));
            assertTrue(player.getActionBars().isEmpty());
        }
    }

    /**
     * The list is asserted non-empty first, so a missing message fails the test with an assertion
     * rather than an index error.
     */
    private static String last(Player player) {
        assertFalse(player.getActionBars().isEmpty());
        return player.getActionBars().get(player.getActionBars().size() - 1);
    }
}
