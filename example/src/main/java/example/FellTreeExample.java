/*
 * Loads the plugin jar named by the first argument into a Server whose plugins folder is a fresh
 * temporary directory, and builds a grass platform with one oak on it. A sneaking player holding
 * an iron axe then breaks the oak's bottom log, and the server ticks until the fall is over.
 * Afterwards it prints the results, reading blocks through count() over a fixed box around the
 * tree. The bStats config is written before the Server is built, and the plugin is loaded and
 * enabled before the world exists.
 */
package example;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.Plugin;

/**
 * Does the host's part for one felling: boots the stand-in server, loads the plugin jar through its
 * plugin.yml, plants an oak tree, lets a sneaking player break its bottom log with an iron axe, runs
 * the server until the fall has ended and prints what happened.
 */
public final class FellTreeExample {

    public static void main(String[] args) throws Exception {
        // The plugins directory itself is not created here; the mkdirs call on its bStats
        // subfolder creates it.
        File pluginsFolder = Files.createTempDirectory("timbr-example").resolve("plugins").toFile();
        // bStats' own switch: the example never reports to the bStats service.
        new File(pluginsFolder, "bStats").mkdirs();
        Files.writeString(new File(pluginsFolder, "bStats/config.yml").toPath(), "enabled: false\n");

        Server server = new Server(pluginsFolder, true);
        // args[0] must be the path of the plugin jar; running without an argument throws
        // ArrayIndexOutOfBoundsException.
        Plugin timbr = server.getPluginManager().loadPlugin(new File(args[0]));
        server.getPluginManager().enablePlugin(timbr);

        World world = server.createWorld("world");
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                world.getBlockAt(x, 64, z).setType(Material.GRASS_BLOCK);
            }
        }
        // A five-log trunk at x=0, z=0, from y=65 to y=69, standing on the grass layer at y=64.
        for (int y = 65; y <= 69; y++) {
            world.getBlockAt(0, y, 0).setType(Material.OAK_LOG);
        }
        // The crown is 5x5 on layers 67 and 68 and 3x3 on layers 69 and 70, so 24 + 24 + 8 + 9 =
        // 65 leaves once the trunk cells are skipped.
        for (int y = 67; y <= 70; y++) {
            int radius = y <= 68 ? 2 : 1;
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Only air is replaced, so the crown never overwrites the logs that pass
                    // through its layers.
                    if (world.getBlockAt(x, y, z).getType() == Material.AIR) {
                        world.getBlockAt(x, y, z).setType(Material.OAK_LEAVES);
                    }
                }
            }
        }
        System.out.println("Planted an oak: " + count(world, Material.OAK_LOG) + " logs, "
                + count(world, Material.OAK_LEAVES) + " leaves");

        // Yaw 0 faces +Z, so the player stands three blocks from the trunk and looks at it.
        Player player = server.addPlayer("Alex", new Location(world, 0.5, 65, -2.5, 0f, 0f));
        player.setSneaking(true);
        player.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));

        server.breakBlock(player, world.getBlockAt(0, 65, 0));
        // 200 ticks is ten seconds of game time at 20 ticks per second.
        server.tick(200);

        System.out.println("Left of the tree: " + count(world, Material.OAK_LOG) + " logs, "
                + count(world, Material.OAK_LEAVES) + " leaves");
        Map<Material, Integer> drops = new TreeMap<>();
        // Stacks of the same material are summed, and the TreeMap prints the materials in enum
        // order.
        for (Item item : world.getEntitiesByClass(Item.class)) {
            drops.merge(item.getItemStack().getType(), item.getItemStack().getAmount(), Integer::sum);
        }
        System.out.println("Items dropped: " + drops);
        ItemStack axe = player.getInventory().getItemInMainHand();
        System.out.println("Axe: " + axe.getType() + ", damage " + ((Damageable) axe.getItemMeta()).getDamage()
                + " of " + axe.getType().getMaxDurability());
        System.out.println("Exhaustion added: " + player.getExhaustion());
        System.out.println("Action bar: " + player.getActionBars());
        int entities = 0;
        for (Entity entity : world.getEntities()) {
            // Only entities that are neither dropped items nor players are counted, so the number
            // shows what the fall left behind.
            if (!(entity instanceof Item) && !(entity instanceof Player)) entities++;
        }
        System.out.println("Animation entities still in the world: " + entities);

        server.shutdown();
    }

    /**
     * Scans the 17 x 21 x 17 box from x,z = -8..8 and y = 60..80, which is 6069 blocks and covers
     * the platform and the whole tree up to y=70.
     */
    private static int count(World world, Material type) {
        int found = 0;
        for (int x = -8; x <= 8; x++) {
            for (int y = 60; y <= 80; y++) {
                for (int z = -8; z <= 8; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() == type) found++;
                }
            }
        }
        return found;
    }
}
