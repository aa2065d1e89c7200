// Stand-in for WorldGuard's flag list (not the real plugin): only the build flag.
package com.sk89q.worldguard.protection.flags;

public final class Flags {
    public static final StateFlag BUILD = new StateFlag();
}
