/*
 * Listens for damage that a player deals to a BlockDisplay marked with "timbr_laydown" metadata.
 * It cancels the damage event and lets BlockDisplayAnimator break that laydown block for the
 * player. Hits by non-players or on unmarked entities pass through untouched.
 */
package com.brivitec.dev.timbr.animation;

import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Handles players hitting laydown BlockDisplays.
 */
public final class LaydownInteractionListener implements Listener {

    private final BlockDisplayAnimator animator;

    public LaydownInteractionListener(BlockDisplayAnimator animator) {
        this.animator = animator;
    }

    /**
     * HIGHEST priority together with ignoreCancelled=false means this handler runs late and also
     * receives hits that earlier listeners already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBlockDisplayHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof BlockDisplay bd)) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (!bd.hasMetadata("timbr_laydown")) return;

        // Cancel the normal damage handling
        event.setCancelled(true);

        // Let the animator break the hit laydown block
        animator.handleLaydownPlayerBreak(player, bd);
    }
}
