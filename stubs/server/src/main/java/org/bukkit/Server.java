// Stand-in for the Paper server (not the real server): worlds, players, plugins, events, commands and a
// tick-driven scheduler, just enough for a plugin to run. Tests and the example drive it by calling tick().
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.StandInScheduler;

public class Server {
    private final File pluginsFolder;
    private final boolean displayEntities;
    private final Thread mainThread = Thread.currentThread();
    private final PluginManager pluginManager;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            String line = record.getLevel() + " " + record.getMessage();
            log.add(line);
            System.out.println(line);
            if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * @param pluginsFolder   the plugins folder; each plugin's data folder is made in it
     * @param displayEntities false plays an older server without display entities: the plugins' class
     *                        loaders then do not see org.bukkit.entity.Display and BlockDisplay
     */
    public Server(File pluginsFolder, boolean displayEntities) {
        this.pluginsFolder = pluginsFolder;
        this.displayEntities = displayEntities;
        this.pluginManager = new PluginManager(this);
        pluginsFolder.mkdirs();
        Bukkit.setServer(this);
    }

    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return displayEntities ? "stand-in (MC: 1.21)" : "stand-in (MC: 1.19)";
    }

    public String getBukkitVersion() {
        return displayEntities ? "1.21-R0.1-SNAPSHOT" : "1.19.2-R0.1-SNAPSHOT";
    }

    /**
     * Always false here. A Paper server reports its online-mode setting.
     */
    public boolean getOnlineMode() {
        return false;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(onlinePlayers);
    }

    // ---- Host side ----

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public boolean hasDisplayEntities() {
        return displayEntities;
    }

    public Handler getLogHandler() {
        return logHandler;
    }

    /** Every line logged by the plugins, as "LEVEL message". */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public World createWorld(String name) {
        World world = new World(this, name);
        worlds.add(world);
        return world;
    }

    /** A player joins: they are placed at the location and PlayerJoinEvent is called. */
    public Player addPlayer(String name, Location location) {
        Player player = new Player(this, name, location);
        location.getWorld().addEntity(player);
        onlinePlayers.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    /** A player hits a block: BlockDamageEvent is called. */
    public BlockDamageEvent damageBlock(Player player, Block block) {
        BlockDamageEvent event = new BlockDamageEvent(player, block, player.getInventory().getItemInMainHand(), false);
        pluginManager.callEvent(event);
        return event;
    }

    /**
     * A player breaks a block: BlockBreakEvent is called and, unless a listener cancelled it, the block
     * breaks as in the game (drops for the held tool).
     */
    public BlockBreakEvent breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            block.breakNaturally(player.getInventory().getItemInMainHand());
        }
        return event;
    }

    /** A player hits an entity: EntityDamageByEntityEvent is called. */
    public EntityDamageByEntityEvent hitEntity(Player player, Entity target) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, target, 1.0);
        pluginManager.callEvent(event);
        return event;
    }

    /** A player picks another hotbar slot: PlayerItemHeldEvent is called, then the slot changes. */
    public void selectHotbarSlot(Player player, int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) player.getInventory().setHeldItemSlot(slot);
    }

    /** Runs a command line such as "timbr" as the sender typed it; false when no plugin declares it. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = pluginManager.getCommand(parts[0]);
        if (command == null) return false;
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.execute(sender, parts[0], args);
    }

    /** One game tick: scheduled tasks first, then the entities of every world. */
    public void tick() {
        scheduler.heartbeat();
        for (World world : worlds) world.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Ticks until the condition holds or maxTicks have passed; returns whether it holds. */
    public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) tick();
        return condition.getAsBoolean();
    }

    /** Disables every plugin and stops the async workers. */
    public void shutdown() {
        pluginManager.disablePlugins();
        scheduler.shutdown();
    }
}
