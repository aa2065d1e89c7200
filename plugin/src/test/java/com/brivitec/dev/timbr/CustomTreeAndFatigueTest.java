/*
 * Checks two features through break and damage events on an enabled plugin. A tree type read from
 * custom-trees.yml at enable is felled with its own stem and cap materials. The same type is
 * refused when it has fewer caps than its own min-leaves. Damaging the base of a tall oak applies
 * mining fatigue, which is removed by changing the hotbar slot, and a hit without sneaking applies
 * none.
 */
package com.brivitec.dev.timbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Custom trees from custom-trees.yml, and the mining fatigue of chopping a big tree. */
class CustomTreeAndFatigueTest {

    @Test
    void customTreeFromCustomTreesFileIsFelled() throws Exception {
        try (TestServer t = new TestServer(true)) {
            t.writeDataFile("custom-trees.yml", """
                    custom-trees:
                      giant-mushroom:
                        log: mushroom_stem
                        leaves: [RED_MUSHROOM_BLOCK]
                        min-leaves: 20
                        leaf-scan-range: 1
                    """);
            t.start();
            // A height of 4 gives stems at y 65 to 68 and 8 + 8 + 9 = 25 caps at y 67 to 69. The
            // centre of each of the two lower cap layers is stem.
            t.plant(0, 0, 4, Material.MUSHROOM_STEM, Material.RED_MUSHROOM_BLOCK);
            Player player = t.choppingPlayer();

            t.server.breakBlock(player, t.world.getBlockAt(0, 65, 0));
            t.runUntilFallen();

            assertEquals(0, t.count(Material.MUSHROOM_STEM));
            assertEquals(0, t.count(Material.RED_MUSHROOM_BLOCK));
            assertEquals(4, t.dropped(Material.MUSHROOM_STEM));
            assertEquals(25, t.dropped(Material.RED_MUSHROOM_BLOCK));

            // The same tree with fewer caps than the custom min-leaves is refused
            t.plant(5, 5, 4, Material.MUSHROOM_STEM, Material.RED_MUSHROOM_BLOCK);
            // Clearing the top 3x3 layer at y 69 leaves 8 + 8 = 16 caps, below the custom
            // min-leaves of 20.
            for (int x = 4; x <= 6; x++) {
                for (int z = 4; z <= 6; z++) t.world.getBlockAt(x, 69, z).setType(Material.AIR);
            }
            t.server.breakBlock(player, t.world.getBlockAt(5, 65, 5));
            t.server.tick(2);
            assertEquals("§cNot a natural tree", player.getActionBars().get(player.getActionBars().size() - 1));
        }
    }

    @Test
    void hittingABigTreeTiresAndSwitchingTheHotbarRestores() throws Exception {
        try (TestServer t = TestServer.started()) {
            t.plantOak(0, 0, 31);
            Player player = t.choppingPlayer();

            t.server.damageBlock(player, t.world.getBlockAt(0, 65, 0));
            PotionEffectType fatigue = PotionEffectType.getByName("MINING_FATIGUE");
            // 31 logs at the default scale-factor 15
            assertEquals(2, player.getPotionEffect(fatigue).getAmplifier());

            // Moving to another hotbar slot is expected to lift the fatigue at once, with no ticks
            // run.
            t.server.selectHotbarSlot(player, 1);
            assertFalse(player.hasPotionEffect(fatigue));

            // Without sneaking, the hit neither tires the player nor fells the tree: logs are
            // still standing afterwards.
            player.setSneaking(false);
            t.server.damageBlock(player, t.world.getBlockAt(0, 65, 0));
            assertFalse(player.hasPotionEffect(fatigue));
            assertTrue(t.count(Material.OAK_LOG) > 0);
        }
    }
}
