/*
 * Decides whether a player may break a block by asking the server's event system and any installed
 * land or block protection plugins. canBreak can first dispatch a synthetic BlockBreakEvent,
 * marking the current thread so listeners can see through isSimulating that the event is a probe.
 * A cancelled event means a denial. Then, on first use, it records once which of four protection
 * plugins are loadable and enabled. For each one found and not turned off in config, it calls that
 * plugin's API by reflection, so this class needs none of them on the classpath.
 */
package com.brivitec.dev.timbr;

import java.lang.reflect.Array;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;

public final class ProtectionManager {

    private static boolean hasWorldGuard = false;
    private static boolean hasGriefPrevention = false;
    private static boolean hasTowny = false;
    private static boolean hasLWC = false;
    /**
     * Set true after the first detection and never reset, so the four flags above stay fixed from
     * then on.
     */
    private static boolean initialized = false;
    // True while a synthetic BlockBreakEvent is being dispatched on this thread
    private static final ThreadLocal<Boolean> simulating = ThreadLocal.withInitial(() -> false);

    /**
     * Synchronized so that concurrent first calls probe only once. A protection plugin that
     * becomes enabled after this first run is never detected.
     */
    private static synchronized void ensureInitialized() {
        if (initialized) return;

        hasWorldGuard = isPluginPresent("com.sk89q.worldguard.WorldGuard", "WorldGuard");
        hasGriefPrevention = isPluginPresent("me.ryanhamshire.GriefPrevention.GriefPrevention", "GriefPrevention");
        hasTowny = isPluginPresent("com.palmergames.bukkit.towny.TownyAPI", "Towny");
        hasLWC = isPluginPresent("com.griefcraft.lwc.LWC", "LWC");

        initialized = true;
    }

    /**
     * Both conditions must hold: the class must load and the plugin must be enabled under the
     * given name. LinkageError covers classes that are present but fail to link.
     */
    private static boolean isPluginPresent(String className, String pluginName) {
        try {
            Class.forName(className);
            return Bukkit.getPluginManager().isPluginEnabled(pluginName);
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Defaults to enabled when the plugin instance is null or the key is absent; for example, key
     * "towny" reads "compatibility.towny".
     */
    private static boolean isEnabled(String key) {
        TreeCapitator instance = TreeCapitator.getInstance();
        if (instance == null) return true;
        return instance.getConfig().getBoolean("compatibility." + key, true);
    }

    /**
     * Always dispatches the synthetic event before the protection checks.
     */
    public static boolean canBreak(Player player, Block block) {
        return canBreak(player, block, true);
    }

    /**
     * True only while callEvent runs inside canBreak on the same thread, so a BlockBreakEvent
     * listener can tell this probe from a real break.
     */
    public static boolean isSimulating() {
        return simulating.get();
    }
    /**
     * With simulateEvent false, only the protection plugin checks run. The checks go in a fixed
     * order and stop at the first denial.
     */
    public static boolean canBreak(Player player, Block block, boolean simulateEvent) {
        if (simulateEvent) {
            simulating.set(true);
            try {
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                Bukkit.getPluginManager().callEvent(event);
                // Any listener cancelling the synthetic event denies the break before any plugin
                // check runs.
                if (event.isCancelled()) return false;
            } finally {
                // Runs even if a listener throws, so later real events on this thread are not seen
                // as simulated.
                simulating.set(false);
            }
        }

        ensureInitialized();

        if (hasWorldGuard && isEnabled("worldguard")) {
            if (!checkWorldGuard(player, block)) return false;
        }

        if (hasGriefPrevention && isEnabled("griefprevention")) {
            if (!checkGriefPrevention(player, block)) return false;
        }

        if (hasTowny && isEnabled("towny")) {
            if (!checkTowny(player, block)) return false;
        }

        if (hasLWC && isEnabled("lwc")) {
            if (!checkLWC(player, block)) return false;
        }

        return true;
    }

    private static boolean checkWorldGuard(Player player, Block block) {
        try {
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object wgInstance = wgClass.getMethod("getInstance").invoke(null);
            Object platform = wgClass.getMethod("getPlatform").invoke(wgInstance);
            // Follows the singleton, then the platform, then the region container to get a fresh
            // query object.
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = container.getClass().getMethod("createQuery").invoke(container);

            Class<?> bukkitAdapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            // Converts the Bukkit location into the adapter library's location type that the query
            // expects.
            Object localLocation = bukkitAdapterClass.getMethod("adapt", Location.class)
                    .invoke(null, block.getLocation());

            Class<?> wgPluginClass = Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin");
            Object wgPluginInstance = wgPluginClass.getMethod("inst").invoke(null);
            Object localPlayer = wgPluginInstance.getClass().getMethod("wrapPlayer", Player.class)
                    .invoke(wgPluginInstance, player);

            Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags");
            Object buildFlag = flagsClass.getField("BUILD").get(null);

            Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
            // testState takes a varargs StateFlag parameter, so reflection must pass a real
            // one-element StateFlag array holding BUILD.
            Object flagArray = Array.newInstance(stateFlagClass, 1);
            Array.set(flagArray, 0, buildFlag);

            Class<?> localPlayerClass = Class.forName("com.sk89q.worldguard.LocalPlayer");
            // The method is looked up by the runtime class of the adapted location, the
            // LocalPlayer interface and the array class.
            boolean canBuild = (boolean) query.getClass().getMethod("testState",
                    localLocation.getClass(), localPlayerClass, flagArray.getClass())
                    .invoke(query, localLocation, localPlayer, flagArray);

            return canBuild;
        } catch (Exception ignored) { }
        // Allow the break if the plugin API could not be used
        return true;
    }

    private static boolean checkGriefPrevention(Player player, Block block) {
        try {
            Class<?> gpClass = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention");
            Object gpInstance = gpClass.getMethod("instance").invoke(null);
            Object dataStore = gpClass.getField("dataStore").get(gpInstance);

            Class<?> claimClass = Class.forName("me.ryanhamshire.GriefPrevention.Claim");
            // Passes the block location, true, and null for the cached-claim argument.
            Object claim = dataStore.getClass().getMethod("getClaimAt",
                    Location.class, boolean.class, claimClass)
                    .invoke(dataStore, block.getLocation(), true, null);

            // A location outside every claim is allowed.
            if (claim == null) return true;

            // A non-null reason means the break is denied
            Object reason = claim.getClass().getMethod("allowBreak",
                    Player.class, Material.class, Location.class)
                    .invoke(claim, player, block.getType(), block.getLocation());

            return reason == null;
        } catch (Exception ignored) { }
        return true;
    }

    private static boolean checkTowny(Player player, Block block) {
        try {
            Class<?> townyAPIClass = Class.forName("com.palmergames.bukkit.towny.TownyAPI");
            Object townyAPIInstance = townyAPIClass.getMethod("getInstance").invoke(null);
            // Looked up on the API class and invoked on its singleton; the boxed Boolean result is
            // unboxed directly.
            boolean canDestroy = (boolean) townyAPIClass.getMethod("isDestroyApproved",
                    Player.class, Location.class)
                    .invoke(townyAPIInstance, player, block.getLocation());
            return canDestroy;
        } catch (Exception ignored) { }
        return true;
    }

    private static boolean checkLWC(Player player, Block block) {
        try {
            Class<?> lwcClass = Class.forName("com.griefcraft.lwc.LWC");
            Object lwcInstance = lwcClass.getMethod("getInstance").invoke(null);
            Object protection = lwcClass.getMethod("findProtection", Block.class)
                    .invoke(lwcInstance, block);
            // A block with no protection record is allowed.
            if (protection == null) return true;
            // Looked up with the runtime class of the found protection as the second parameter
            // type.
            boolean canAccess = (boolean) lwcClass.getMethod("canAccessProtection",
                    Player.class, protection.getClass())
                    .invoke(lwcInstance, player, protection);
            return canAccess;
        } catch (Exception ignored) { }
        return true;
    }
}
