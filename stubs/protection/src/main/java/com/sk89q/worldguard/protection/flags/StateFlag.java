// Stand-in for WorldGuard's state flag type (not the real plugin): no state of its own.
package com.sk89q.worldguard.protection.flags;

public final class StateFlag {
}
