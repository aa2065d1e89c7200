/*
 * Calls TreeDetector's static methods directly on blocks set in a fresh world; the plugin is never
 * started. The detect tests vary a log limit, a natural check, the number of leaves needed, a leaf
 * range and a downward search. The leaf tests cover which leaves belong to a wood type, how far
 * they are gathered and how many are kept.
 */
package com.brivitec.dev.timbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** TreeDetector's rules on a world of the stand-in server. */
class TreeDetectorTest {
    private TestServer t;
    private World world;

    /**
     * Each test gets a new server and world, closed after it, so no blocks carry over between
     * tests.
     */
    @BeforeEach
    void setUp() throws Exception {
        t = new TestServer(true);
        world = t.world;
    }

    @AfterEach
    void tearDown() {
        t.close();
    }

    private Block set(int x, int y, int z, Material type) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        return block;
    }

    @Test
    void logsJoinDiagonallyAndOnlyUpwardsUnlessBreakingDownwards() {
        for (int y = 65; y <= 68; y++) set(0, y, 0, Material.OAK_LOG);
        set(1, 69, 1, Material.OAK_LOG);
        set(2, 70, 2, Material.OAK_LOG);
        set(5, 65, 5, Material.OAK_LOG);
        set(0, 69, 0, Material.BIRCH_LOG);

        // From the base the search finds 4 trunk logs and the 2 diagonal ones. The birch log above
        // the trunk and the separate log at (5, 65, 5) are left out.
        assertEquals(6, TreeDetector.detect(world.getBlockAt(0, 65, 0), 256, false, 0, 2, false).getLogs().size());
        // Starting at y 67 and searching upwards only gives the logs at y 67 and 68 plus the 2
        // diagonals.
        assertEquals(4, TreeDetector.detect(world.getBlockAt(0, 67, 0), 256, false, 0, 2, false).getLogs().size());
        assertEquals(6, TreeDetector.detect(world.getBlockAt(0, 67, 0), 256, false, 0, 2, true).getLogs().size());
    }

    @Test
    void searchStopsOneLogPastTheLimit() {
        for (int y = 65; y <= 74; y++) set(0, y, 0, Material.OAK_LOG);

        // With ten logs in a column and a limit of 3, the search returns 4.
        assertEquals(4, TreeDetector.detect(world.getBlockAt(0, 65, 0), 3, false, 0, 2, false).getLogs().size());
    }

    @Test
    void naturalNeedsEnoughMatchingLeavesInRange() {
        Block start = set(0, 65, 0, Material.OAK_LOG);
        set(0, 66, 0, Material.OAK_LOG);
        // Oak leaves go to (1, 67, 0), (2, 67, 0), (0, 67, 1) and (0, 67, 2), four within range 2.
        // The oak leaf at (0, 66, 3) is 3 away, and the birch leaf never counts.
        for (int x = 1; x <= 4; x++) set(x < 3 ? x : 0, 67, x < 3 ? 0 : x - 2, Material.OAK_LEAVES);
        set(0, 67, -1, Material.BIRCH_LEAVES);
        set(0, 66, 3, Material.OAK_LEAVES);

        assertFalse(TreeDetector.detect(start, 256, true, 5, 2, false).isNatural());
        assertTrue(TreeDetector.detect(start, 256, true, 4, 2, false).isNatural());
        assertTrue(TreeDetector.detect(start, 256, true, 5, 3, false).isNatural());
        // With the natural check off, the result is natural whatever the leaves.
        assertTrue(TreeDetector.detect(start, 256, false, 5, 2, false).isNatural());
    }

    @Test
    void leavesOfTheirWoodWithinLeafDistanceBelongToTheTree() {
        Block log = set(0, 65, 0, Material.OAK_LOG);
        for (int x = 1; x <= 8; x++) set(x, 66, 0, Material.OAK_LEAVES);
        set(-1, 66, 0, Material.SPRUCE_LEAVES);

        Set<Block> leaves = TreeDetector.detectLeaves(Set.of(log), TreeDetector.getMatchingLeaves(Material.OAK_LOG), 150);
        // Of the eight oak leaves in a row, only x 1 to 6 are reached. The spruce leaf is excluded
        // because it is not one of oak's leaves.
        assertEquals(6, leaves.size());
        assertFalse(leaves.contains(world.getBlockAt(7, 66, 0)));
        // The last argument caps how many leaves are gathered: 3 here.
        assertEquals(3, TreeDetector.detectLeaves(Set.of(log), Set.of(Material.OAK_LEAVES), 3).size());

        assertEquals(Set.of(Material.NETHER_WART_BLOCK), TreeDetector.getMatchingLeaves(Material.STRIPPED_CRIMSON_HYPHAE));
        assertTrue(TreeDetector.getMatchingLeaves(Material.OAK_WOOD).contains(Material.AZALEA_LEAVES));
    }
}
