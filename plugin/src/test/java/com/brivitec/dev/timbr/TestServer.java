package com.brivitec.dev.timbr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server with the plugin loaded from its plugin.yml and enabled, and a flat world of grass
 * at y 64. Files put in the plugin's data folder before start() are read at enable, as on a server.
 */
final class TestServer implements AutoCloseable {
    final Server server;
    final World world;
    final File dataFolder;
    /** The plugin as the server loaded it; on an older server its classes are its loader's own, not the test's. */
    JavaPlugin loaded;
    /** The same plugin, where the server has display entities (null on an older server). */
    TreeCapitator plugin;

    TestServer(boolean displayEntities) throws IOException {
        // Each server gets its own temporary plugins folder, so tests share no files.
        File plugins = Files.createTempDirectory("timbr-test").resolve("plugins").toFile();
        // bStats' own switch: tests never report to the bStats service.
        new File(plugins, "bStats").mkdirs();
        // The bStats file must exist before the server starts.
        Files.writeString(new File(plugins, "bStats/config.yml").toPath(), "enabled: false\n");
        server = new Server(plugins, displayEntities);
        dataFolder = new File(plugins, "Timbr");
        world = server.createWorld("world");
        // The grass covers the same 25 by 25 area that count() scans.
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                world.getBlockAt(x, 64, z).setType(Material.GRASS_BLOCK);
            }
        }
    }

    /** A server with display entities, the plugin enabled. */
    static TestServer started() throws Exception {
        return new TestServer(true).start();
    }

    TestServer start() throws Exception {
        // The plugin is loaded from the built classes and their plugin.yml, so it must be compiled
        // first.
        loaded = (JavaPlugin) server.getPluginManager().loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugin(loaded);
        // On an older server the class comes from another loader, the check fails, and plugin
        // stays null.
        if (loaded instanceof TreeCapitator timbr) plugin = timbr;
        return this;
    }

    /** Writes a file into the plugin's data folder. */
    void writeDataFile(String name, String contents) throws IOException {
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, name).toPath(), contents);
    }

    /** An oak with a trunk of the given height at (x, 65, z) and two layers of leaves around its top. */
    void plantOak(int x, int z, int height) {
        plant(x, z, height, Material.OAK_LOG, Material.OAK_LEAVES);
    }

    void plant(int x, int z, int height, Material log, Material leaves) {
        // For example, a height of 5 puts the trunk at y 65 to 69 and leaves at y 68 to 70: 27
        // spots less 2 trunk spots is 25 leaves.
        int top = 64 + height;
        for (int y = 65; y <= top; y++) {
            world.getBlockAt(x, y, z).setType(log);
        }
        for (int y = top - 1; y <= top + 1; y++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Only air is filled, so the trunk and any blocks already in place are kept.
                    if (world.getBlockAt(x + dx, y, z + dz).getType() == Material.AIR) {
                        world.getBlockAt(x + dx, y, z + dz).setType(leaves);
                    }
                }
            }
        }
    }

    /** A player who joins south of the origin facing north (+Z to -Z is yaw 180), sneaking, with an iron axe. */
    Player choppingPlayer() {
        // From (0.5, 3.5) at yaw 180 the player faces the oak at the origin.
        Player player = server.addPlayer("Alex", new Location(world, 0.5, 65, 3.5, 180f, 0f));
        player.setSneaking(true);
        player.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));
        return player;
    }

    int count(Material type) {
        int found = 0;
        for (int x = -12; x <= 12; x++) {
            // Only y 65 to 90 is scanned, so blocks of a trunk taller than 26 are not counted.
            for (int y = 65; y <= 90; y++) {
                for (int z = -12; z <= 12; z++) {
                    if (world.getBlockAt(x, y, z).getType() == type) found++;
                }
            }
        }
        return found;
    }

    /** The dropped items of that type lying in the world, counted. */
    int dropped(Material type) {
        int amount = 0;
        for (Item item : world.getEntitiesByClass(Item.class)) {
            if (item.getItemStack().getType() == type) amount += item.getItemStack().getAmount();
        }
        return amount;
    }

    /** Runs the server until the felling started and no animation entity is left, then a little longer. */
    void runUntilFallen() {
        // Five ticks come first so the fall has started; the empty world would otherwise end the
        // wait at once.
        server.tick(5);
        // Dropped items and players are expected to stay. Any other entity still in the world
        // after 600 ticks ends the wait anyway.
        server.tickUntil(() -> world.getEntities().stream().allMatch(e -> e instanceof Item || e instanceof Player), 600);
        // The extra 40 ticks give the last drops time to spawn.
        server.tick(40);
    }

    List<String> log() {
        // The log is copied, so later log lines do not change the list already handed out.
        return new ArrayList<>(server.getLog());
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
