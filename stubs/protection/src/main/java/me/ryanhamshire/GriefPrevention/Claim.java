// Stand-in for a GriefPrevention claim (not the real plugin): a box of blocks and the players who may break in it.
package me.ryanhamshire.GriefPrevention;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class Claim {
    private final Block from;
    private final Block to;
    private final Set<Player> allowed;

    Claim(Block from, Block to, Player... allowed) {
        this.from = from;
        this.to = to;
        this.allowed = Set.of(allowed);
    }

    boolean covers(Location at) {
        return at.getWorld() == from.getWorld()
                && from.getX() <= at.getBlockX() && at.getBlockX() <= to.getX()
                && from.getY() <= at.getBlockY() && at.getBlockY() <= to.getY()
                && from.getZ() <= at.getBlockZ() && at.getBlockZ() <= to.getZ();
    }

    /** Null when the player may break here, else the reason why not. */
    public String allowBreak(Player player, Material material, Location location) {
        return allowed.contains(player) ? null : "This belongs to someone else's claim.";
    }
}
