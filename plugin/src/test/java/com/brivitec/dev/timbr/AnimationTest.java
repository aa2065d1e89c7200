/*
 * Runs each fell mode on a TestServer by planting an oak, breaking its bottom log at y=65 with the
 * chopping player and ticking until the fall is over. The tests then check the blocks left, the
 * drops, the displays and the player feedback. A config change made before the break decides the
 * mode. TestServer(true) and TestServer.started() give display-based falls. TestServer(false) is
 * the case the tests name an older server, which uses falling blocks or placed blocks.
 */
package com.brivitec.dev.timbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The animation modes, run until each animation has ended. */
class AnimationTest {

    /**
     * With animation off, two ticks are enough for all logs and leaves to go, for all 5 logs to
     * drop, and for no BlockDisplay to be spawned.
     */
    @Test
    void withAnimationOffTheTreeBreaksAtOnce() throws Exception {
        try (TestServer t = TestServer.started()) {
            t.plugin.getConfig().set("animation.enabled", false);
            t.plantOak(0, 0, 5);

            t.server.breakBlock(t.choppingPlayer(), t.world.getBlockAt(0, 65, 0));
            t.server.tick(2);

            assertEquals(0, t.count(Material.OAK_LOG) + t.count(Material.OAK_LEAVES));
            assertEquals(5, t.dropped(Material.OAK_LOG));
            assertTrue(t.world.getEntitiesByClass(BlockDisplay.class).isEmpty());
        }
    }

    @Test
    void olderServerFellsWithFallingBlocksThatLandAndDrop() throws Exception {
        try (TestServer t = new TestServer(false).start()) {
            t.plantOak(0, 0, 5);

            t.server.breakBlock(t.choppingPlayer(), t.world.getBlockAt(0, 65, 0));
            t.server.tick(3);
            // Falling blocks exist 3 ticks in, so the fall is animated rather than instant, and
            // the drops only come once they have landed.
            assertFalse(t.world.getEntitiesByClass(FallingBlock.class).isEmpty());
            t.runUntilFallen();

            assertEquals(0, t.count(Material.OAK_LOG) + t.count(Material.OAK_LEAVES));
            assertEquals(5, t.dropped(Material.OAK_LOG));
        }
    }

    @Test
    void laydownDisplaysComeToRestAndBreakWhenHit() throws Exception {
        try (TestServer t = TestServer.started()) {
            t.plugin.getConfig().set("animation.fell-mode", "LAYDOWN");
            t.plantOak(0, 0, 5);
            Player player = t.choppingPlayer();

            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            t.server.tick(5);
            List<BlockDisplay> logs = t.world.getEntitiesByClass(BlockDisplay.class).stream()
                    .filter(d -> d.getBlock().getMaterial() == Material.OAK_LOG).toList();
            // One BlockDisplay per log, 5 in all, five ticks after the break.
            assertEquals(5, logs.size());
            // Every log display must set its timbr_laydown_resting metadata to true within 200
            // ticks, and no log may drop while the displays lie there.
            assertTrue(t.server.tickUntil(() -> logs.stream()
                    .allMatch(d -> d.getMetadata("timbr_laydown_resting").get(0).asBoolean()), 200));
            assertEquals(0, t.dropped(Material.OAK_LOG));

            // Hitting one resting display removes it and drops exactly one log.
            t.server.hitEntity(player, logs.get(0));

            assertFalse(logs.get(0).isValid());
            assertEquals(1, t.dropped(Material.OAK_LOG));

            // The logs still lying there drop their items when the server stops
            t.server.getPluginManager().disablePlugin(t.plugin);
            // Disabling drops the remaining 4 logs, bringing the total to 5.
            assertEquals(5, t.dropped(Material.OAK_LOG));
        }
    }

    @Test
    void playerDirectionLaysTheTreeDownTheWayThePlayerFaces() throws Exception {
        try (TestServer t = TestServer.started()) {
            t.plugin.getConfig().set("animation.fell-mode", "LAYDOWN");
            t.plugin.getConfig().set("animation.direction-mode", "PLAYER");
            t.plantOak(0, 0, 5);
            Player player = t.choppingPlayer();
            // Facing yaw 220, off the axes: the fall direction is (-sin 220°, cos 220°)
            player.teleport(new Location(t.world, -2.5, 65, 0.5, 220f, 0f));
            // For yaw 220 this is about (0.643, -0.766). The player stands west of the trunk, so
            // the fall points mostly toward -Z with a share of +X.
            double dirX = -Math.sin(Math.toRadians(220)), dirZ = Math.cos(Math.toRadians(220));

            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            t.server.tick(200);

            List<BlockDisplay> logs = t.world.getEntitiesByClass(BlockDisplay.class).stream()
                    .filter(d -> d.getBlock().getMaterial() == Material.OAK_LOG).toList();
            assertEquals(5, logs.size());
            assertEquals(0, t.dropped(Material.OAK_LOG));
            for (BlockDisplay display : logs) {
                // Where the log is shown: the display turns about its corner, its centre is the turned half block
                Transformation shown = display.getTransformation();
                // The half-block centre (0.5, 0.5, 0.5) is turned by the left rotation and moved
                // by the translation. Shifting it by the display's x and z minus 0.5 gives a
                // position measured from the stump's centre column, with y still relative to the
                // display.
                Vector3f centre = new Vector3f(0.5f).rotate(shown.getLeftRotation()).add(shown.getTranslation())
                        .add((float) display.getLocation().getX() - 0.5f, 0, (float) display.getLocation().getZ() - 0.5f);
                // Each log lies on the rest spot checked for it: from the stump's centre, its height plus half a
                // block plus the 1.5 slide along the fall direction, at the stump's foot
                double height = display.getLocation().getY() - 65;
                // The distance along the fall direction is the log's height plus 2. The bottom log
                // (height 0) rests 2.0 blocks out and the top log (height 4) rests 6.0 blocks out.
                assertEquals(height + 0.5 + 1.5, centre.x * dirX + centre.z * dirZ, 0.01);
                // The cross component is zero, so every log lies on the line through the stump's
                // centre.
                assertEquals(0, centre.x * dirZ - centre.z * dirX, 0.01);
                assertEquals(65, display.getLocation().getY() + centre.y, 0.01);
            }
        }
    }

    @Test
    void laydownOnOlderServerPlacesTheBlocksAtRest() throws Exception {
        try (TestServer t = new TestServer(false).start()) {
            t.loaded.getConfig().set("animation.fell-mode", "LAYDOWN");
            t.plantOak(0, 0, 5);

            t.server.breakBlock(t.choppingPlayer(), t.world.getBlockAt(0, 65, 0));
            t.runUntilFallen();

            // The player faces -Z: the logs lie on the ground along -Z (a log whose spot a leaf took first
            // drops as an item instead)
            int placed = 0;
            // The window x = -1..0, z = -6..-2 at y=65 is the strip along -Z where the placed logs
            // are expected.
            for (int x = -1; x <= 0; x++) {
                for (int z = -6; z <= -2; z++) {
                    if (t.world.getBlockAt(x, 65, z).getType() == Material.OAK_LOG) placed++;
                }
            }
            assertTrue(placed >= 2);
            // Every log still standing must be inside that strip.
            assertEquals(placed, t.count(Material.OAK_LOG));
            // Each of the 5 logs ends up either placed or dropped; none is lost.
            assertEquals(5, t.count(Material.OAK_LOG) + t.dropped(Material.OAK_LOG));
        }
    }

    @Test
    void blockedLaydownPathFallsBackToInstantBreak() throws Exception {
        try (TestServer t = TestServer.started()) {
            t.plugin.getConfig().set("animation.fell-mode", "LAYDOWN");
            t.plantOak(0, 0, 5);
            // A cobblestone row at z=-3 across x = -1..1 blocks the laydown path in front of the
            // player.
            for (int x = -1; x <= 1; x++) t.world.getBlockAt(x, 65, -3).setType(Material.COBBLESTONE);

            t.server.breakBlock(t.choppingPlayer(), t.world.getBlockAt(0, 65, 0));
            t.server.tick(2);

            assertEquals(0, t.count(Material.OAK_LOG));
            assertEquals(5, t.dropped(Material.OAK_LOG));
            assertTrue(t.world.getEntitiesByClass(BlockDisplay.class).isEmpty());
        }
    }

    @Test
    void axeOnItsLastUseFellsTheTreeAndBreaks() throws Exception {
        try (TestServer t = TestServer.started()) {
            t.plantOak(0, 0, 5);
            Player player = t.choppingPlayer();
            ItemStack axe = player.getInventory().getItemInMainHand();
            Damageable worn = (Damageable) axe.getItemMeta();
            // The damage is set to max durability minus one (249 of 250 for an iron axe), so the
            // felling is the axe's last use.
            worn.setDamage(Material.IRON_AXE.getMaxDurability() - 1);
            axe.setItemMeta(worn);

            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            t.runUntilFallen();

            assertEquals(0, t.count(Material.OAK_LOG));
            assertEquals(Material.AIR, player.getInventory().getItemInMainHand().getType());
            assertTrue(player.getPlayedSounds().contains(Sound.ENTITY_ITEM_BREAK));
            assertTrue(player.getActionBars().contains("§cYour axe broke!"));

            // A broken axe fells no more
            t.plantOak(6, 6, 5);
            // Breaking a log of a second tree after the axe broke must only show the need-an-axe
            // message.
            t.server.breakBlock(player, t.world.getBlockAt(6, 66, 6));
            assertEquals("§cYou need an axe to fell trees", player.getActionBars().get(player.getActionBars().size() - 1));
        }
    }

    @Test
    void activeAnimationsCountsARunningFallWithOrWithoutActionBarAndDisablingRemovesItsDisplays() throws Exception {
        try (TestServer t = new TestServer(true)) {
            // PlaceholderAPI is marked enabled before start(), so the plugin has a placeholder
            // expansion to query.
            t.server.getPluginManager().setOtherPluginEnabled("PlaceholderAPI", true);
            t.start();
            t.plantOak(0, 0, 5);
            t.plantOak(6, 6, 5);
            Player player = t.choppingPlayer();

            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            t.server.breakBlock(player, t.world.getBlockAt(6, 65, 6));
            t.server.tick(3);
            // Both falls count while running and drop back to 0 once they have fallen.
            assertEquals("2", t.plugin.getPlaceholderExpansion().onPlaceholderRequest(player, "active_animations"));
            t.runUntilFallen();
            assertEquals("0", t.plugin.getPlaceholderExpansion().onPlaceholderRequest(player, "active_animations"));

            // Without the action bar, a finished fall is still taken off the count, and nothing is shown
            t.plugin.getConfig().set("feedback.show-actionbar", false);
            int actionBars = player.getActionBars().size();
            t.plantOak(0, 0, 5);
            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            t.server.tick(3);
            assertEquals("1", t.plugin.getPlaceholderExpansion().onPlaceholderRequest(player, "active_animations"));
            t.runUntilFallen();
            assertEquals("0", t.plugin.getPlaceholderExpansion().onPlaceholderRequest(player, "active_animations"));
            // With show-actionbar off, no action bar message is added, yet the finished fall still
            // leaves the count.
            assertEquals(actionBars, player.getActionBars().size());

            // A block set into a spot the tree freed does not keep the fall counted
            t.plantOak(0, 0, 5);
            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            t.server.tick(5);
            // Dirt put into the freed trunk spot at (0,66,0) mid-fall must not keep the animation
            // counted; it is cleared again so the next oak can be planted.
            t.world.getBlockAt(0, 66, 0).setType(Material.DIRT);
            t.runUntilFallen();
            assertEquals("0", t.plugin.getPlaceholderExpansion().onPlaceholderRequest(player, "active_animations"));
            t.world.getBlockAt(0, 66, 0).setType(Material.AIR);

            t.plantOak(0, 0, 5);
            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            t.server.tick(10);
            assertFalse(t.world.getEntitiesByClass(BlockDisplay.class).isEmpty());
            t.server.getPluginManager().disablePlugin(t.plugin);
            // Disabling the plugin mid-fall removes its BlockDisplays at once.
            assertTrue(t.world.getEntitiesByClass(BlockDisplay.class).isEmpty());
        }
    }
}
