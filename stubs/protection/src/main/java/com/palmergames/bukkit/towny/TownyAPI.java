// Stand-in for Towny's API (not the real plugin): one plot, a box of blocks where only its listed residents may destroy.
package com.palmergames.bukkit.towny;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class TownyAPI {
    private static final TownyAPI INSTANCE = new TownyAPI();
    private static Block from;
    private static Block to;
    private static Set<Player> residents = Set.of();

    /** Test side: the plot, from its lowest corner to its highest, and the residents who may destroy in it. */
    public static void setPlot(Block from, Block to, Player... residents) {
        TownyAPI.from = from;
        TownyAPI.to = to;
        TownyAPI.residents = Set.of(residents);
    }

    public static TownyAPI getInstance() {
        return INSTANCE;
    }

    public boolean isDestroyApproved(Player player, Location at) {
        boolean inPlot = from != null && at.getWorld() == from.getWorld()
                && from.getX() <= at.getBlockX() && at.getBlockX() <= to.getX()
                && from.getY() <= at.getBlockY() && at.getBlockY() <= to.getY()
                && from.getZ() <= at.getBlockZ() && at.getBlockZ() <= to.getZ();
        return !inPlot || residents.contains(player);
    }
}
