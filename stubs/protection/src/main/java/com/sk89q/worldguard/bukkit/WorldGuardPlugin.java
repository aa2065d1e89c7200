// Stand-in for WorldGuard's Bukkit plugin class (not the real plugin): wraps a player for region queries.
package com.sk89q.worldguard.bukkit;

import org.bukkit.entity.Player;

import com.sk89q.worldguard.LocalPlayer;

public final class WorldGuardPlugin {
    private static final WorldGuardPlugin INSTANCE = new WorldGuardPlugin();

    public static WorldGuardPlugin inst() {
        return INSTANCE;
    }

    public LocalPlayer wrapPlayer(Player player) {
        return new LocalPlayer(player);
    }
}
