// Stand-in for WorldEdit's Bukkit adapter (not the real plugin): hands the Bukkit location back as it is,
// where the real one makes WorldEdit's own location; ProtectionManager only passes it on to testState.
package com.sk89q.worldedit.bukkit;

import org.bukkit.Location;

public final class BukkitAdapter {
    public static Location adapt(Location location) {
        return location;
    }
}
