// Stand-in for the Paper server API (not the real server): a command a plugin declares in plugin.yml,
// handed to its executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owningPlugin) {
        super(name);
        this.owningPlugin = owningPlugin;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Paper throws for a disabled plugin and checks permission first.
        if (!owningPlugin.isEnabled() || executor == null) return false;
        return executor.onCommand(sender, this, label, args);
    }
}
