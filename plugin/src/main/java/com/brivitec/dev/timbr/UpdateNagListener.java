package com.brivitec.dev.timbr;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Listener that notifies operators about available plugin updates.
 * Shows update information when OPs with the timbr.update permission join.
 */
public class UpdateNagListener implements Listener {

    private final UpdateChecker updateChecker;

    /**
     * Creates a new UpdateNagListener.
     *
     * @param updateChecker UpdateChecker instance for checking available updates
     */
    public UpdateNagListener(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    /**
     * Handles player join events and notifies OPs about available updates.
     *
     * @param event The player join event
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Both checks must pass: a player with the permission who is not an operator sees no
        // notice, and neither does an operator without it.
        if (!player.isOp() || !player.hasPermission("timbr.update")) return;

        // The callback can run after the player has already left, and it does not recheck whether
        // they are online.
        updateChecker.getLatestUpdateAsync().thenAccept(updateInfo -> {
            if (updateInfo == null) return;

            String source = updateInfo.source();
            String version = updateInfo.version();
            String url = updateInfo.url();

            // A partial result, where any field is null, shows nothing, so a half-filled update
            // never reaches the player.
            if (source != null && version != null && url != null) {
                player.sendMessage("");
                player.sendMessage("§8§m----------§r §6§lTimbr §8§lUPDATE §8§m----------");
                player.sendMessage("§e  ✦ §fA newer version of §6Timbr §fis available! ✦");
                Plugin timbrPlugin = player.getServer().getPluginManager().getPlugin("Timbr");
                // Looked up by name; if no plugin named "Timbr" is loaded, the current version
                // shows as "?".
                String currentVersion = timbrPlugin != null ? timbrPlugin.getDescription().getVersion() : "?";
                player.sendMessage("§7  §fCurrent: §c" + currentVersion + " §7→ §aLatest: §e" + version);
                player.sendMessage("§7  §fSource: §b" + source);
                player.sendMessage("§7  §fUpdate page: §d§n" + url);
                player.sendMessage("§e  ✦ §fUpgrade now for §abetter performance §f& §acooler features! §7✦");
                player.sendMessage("§8§m----------§r §6§lTimbr §8§lUPDATE §8§m----------");
                player.sendMessage("");
            }
        });
    }
}
