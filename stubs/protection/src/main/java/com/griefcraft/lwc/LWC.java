// Stand-in for LWC's API (not the real plugin): a set of protected blocks, which only their owner may access.
package com.griefcraft.lwc;

import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class LWC {
    private static final LWC INSTANCE = new LWC();
    private static Set<Block> blocks = Set.of();
    private static Player owner;

    /** Test side: the protected blocks and their owner. */
    public static void protect(Player owner, Block... blocks) {
        LWC.owner = owner;
        LWC.blocks = Set.of(blocks);
    }

    public static LWC getInstance() {
        return INSTANCE;
    }

    public Protection findProtection(Block block) {
        return blocks.contains(block) ? new Protection(owner) : null;
    }

    public boolean canAccessProtection(Player player, Protection protection) {
        return protection.owner() == player;
    }

    public record Protection(Player owner) {
    }
}
