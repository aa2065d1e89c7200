// Stand-in for the Paper server (not the real server): loads plugins from their plugin.yml, enables and
// disables them, and dispatches events to @EventHandler methods in priority order.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    /** What a server without display entities does not have. */
    private static final Set<String> DISPLAY_CLASSES = Set.of("org.bukkit.entity.Display", "org.bukkit.entity.BlockDisplay");

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<String> otherEnabledPlugins = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Loads the plugin in a jar or class folder as a server does: reads its plugin.yml, loads the main
     * class through the plugin's own class loader and makes an instance of it.
     */
    public Plugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new PluginClassLoader(file.toURI().toURL(), getClass().getClassLoader(),
                server.hasDisplayEntities() ? Set.of() : DISPLAY_CLASSES);
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) throw new IOException("No plugin.yml in " + file);
        PluginDescriptionFile description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        // A main class that is not a JavaPlugin fails here with ClassCastException; the server
        // throws InvalidPluginException instead.
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.initialize(server, description, new File(server.getPluginsFolder(), description.getName()), loader);
        for (String name : description.getCommandNames()) {
            commands.put(name.toLowerCase(), new PluginCommand(name, plugin));
        }
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    public void disablePlugins() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        for (Plugin plugin : reversed) disablePlugin(plugin);
    }

    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) return plugin;
        }
        return null;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null ? plugin.isEnabled() : otherEnabledPlugins.contains(name);
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugin.isEnabled();
    }

    /** Host side: tells the server that another plugin, such as PlaceholderAPI, is installed and enabled. */
    public void setOtherPluginEnabled(String name, boolean enabled) {
        if (enabled) {
            otherEnabledPlugins.add(name);
        } else {
            otherEnabledPlugins.remove(name);
        }
    }

    /** Host side: the command that some plugin declares under that name. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count here; the server also registers the listener class's own
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            handlers.add(new Handler(plugin, listener, method, annotation));
        }
        handlers.sort(Comparator.comparing(h -> h.annotation.priority()));
    }

    /** Runs the handlers for the event from LOWEST to MONITOR, skipping ignoreCancelled ones once cancelled. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.annotation.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + handler.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    /** A plugin's class loader; on an older server it does not see the display entity classes. */
    private static final class PluginClassLoader extends URLClassLoader {
        private final Set<String> hidden;

        PluginClassLoader(URL url, ClassLoader parent, Set<String> hidden) {
            super(new URL[] {url}, parent);
            this.hidden = hidden;
        }

        /**
         * On an older server the plugin's own classes are defined here, even where its folder is also on
         * the host's class path (as in tests), so that they link without the hidden classes.
         */
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (hidden.contains(name)) throw new ClassNotFoundException(name);
            if (!hidden.isEmpty() && findResource(name.replace('.', '/') + ".class") != null) {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> own = findLoadedClass(name);
                    return own != null ? own : findClass(name);
                }
            }
            return super.loadClass(name, resolve);
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }
}
