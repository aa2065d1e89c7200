// Stand-in for WorldGuard's API (not the real plugin): one region, a box of blocks where only its members may build.
package com.sk89q.worldguard;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

import com.sk89q.worldguard.protection.flags.StateFlag;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    private static Block from;
    private static Block to;
    private static Set<Player> members = Set.of();

    /** Test side: the region, from its lowest corner to its highest, and the players who may build in it. */
    public static void setRegion(Block from, Block to, Player... members) {
        WorldGuard.from = from;
        WorldGuard.to = to;
        WorldGuard.members = Set.of(members);
    }

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public Platform getPlatform() {
        return new Platform();
    }

    public static final class Platform {
        public RegionContainer getRegionContainer() {
            return new RegionContainer();
        }
    }

    public static final class RegionContainer {
        public RegionQuery createQuery() {
            return new RegionQuery();
        }
    }

    public static final class RegionQuery {
        /** The location as BukkitAdapter.adapt hands it back; the flags are not looked at (only BUILD exists). */
        public boolean testState(Location at, LocalPlayer player, StateFlag... flags) {
            boolean inRegion = from != null && at.getWorld() == from.getWorld()
                    && from.getX() <= at.getBlockX() && at.getBlockX() <= to.getX()
                    && from.getY() <= at.getBlockY() && at.getBlockY() <= to.getY()
                    && from.getZ() <= at.getBlockZ() && at.getBlockZ() <= to.getZ();
            return !inRegion || members.contains(player.player());
        }
    }
}
