// Stand-in for WorldGuard's player type (not the real plugin): the Bukkit player, wrapped.
package com.sk89q.worldguard;

import org.bukkit.entity.Player;

public record LocalPlayer(Player player) {
}
