/*
 * Lets a player fell a whole natural tree by breaking one log, gated by config for the plugin
 * switch, sneaking, holding an axe and nearby leaves. On a qualifying break it asks TreeDetector
 * for the connected logs, cancels the vanilla break and then takes one of three paths: a laydown
 * animation, a fall animation, or plain breaking with no animation. Each log on the last two paths
 * goes through processLogBreak, which checks protection, wears the tool and either breaks the log
 * or reports it for animation. Starting to mine a qualifying tree adds mining fatigue scaled by
 * tree size and tags the player with metadata; a finished fell or an item switch removes it. The
 * two balancing fields are shared state, set from config during each break event before the
 * helpers that read them run.
 */
package com.brivitec.dev.timbr.listener;

import com.brivitec.dev.timbr.ProtectionManager;
import com.brivitec.dev.timbr.TreeAnimator;
import com.brivitec.dev.timbr.TreeDetector;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Listener for tree chopping events. 
 * Handles the breaking of logs and triggering of tree felling animations.
 */
public class TreeChopListener implements Listener {

    private final Plugin plugin;
    private final TreeAnimator treeAnimator;

    /**
     * Holds each log while processLogBreak handles it, so any break event raised for that block in
     * the meantime returns early in onBlockBreak instead of starting a second fell.
     */
    private final Set<Block> currentlyFelling = Collections.synchronizedSet(new HashSet<>());

    /**
     * Outcome codes of processLogBreak: SKIPPED means protection denied the log and the loop moves
     * on, and BROKE counts the log.
     */
    private static final int RESULT_SKIPPED = 0;
    private static final int RESULT_BROKE = 1;
    /**
     * TOOL_BROKEN stops the loop without counting the log, while TOOL_BROKEN_WITH_BLOCK counts it
     * and then stops.
     */
    private static final int RESULT_TOOL_BROKEN = 2;
    private static final int RESULT_TOOL_BROKEN_WITH_BLOCK = 3;

    /**
     * Metadata key marking a player whose fatigue came from onBlockDamage, so
     * removeChoppingFatigue only acts on those players.
     */
    private static final String FATIGUE_SOURCE_KEY = "timbr_chopping_fatigue";

    /**
     * Instance fields, not locals, because processLogBreak and applyDurabilityWear read them; they
     * are overwritten at each qualifying break.
     */
    private boolean applyDurability;
    private boolean respectUnbreaking;

    /**
     * Initializes the TreeChopListener.
     *
     * @param plugin       The main plugin instance
     * @param treeAnimator The tree animator for fall and laydown animations
     */
    public TreeChopListener(Plugin plugin, TreeAnimator treeAnimator) {
        this.plugin = plugin;
        this.treeAnimator = treeAnimator;
    }

    /**
     * Handles block break events for tree chopping.
     *
     * @param event The block break event
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();

        // While ProtectionManager is simulating a break, its test events must not start a fell of
        // their own.
        if (ProtectionManager.isSimulating()) return;
        if (currentlyFelling.contains(block)) return;

        if (!plugin.getConfig().getBoolean("enabled", true)) return;

        if (!Tag.LOGS.isTagged(block.getType())) return;

        Player player = event.getPlayer();

        // REQUIRED needs sneaking and INVERTED needs standing; any other value allows both.
        String sneakBehavior = plugin.getConfig().getString("sneak-behavior", "REQUIRED").toUpperCase();
        boolean isSneaking = player.isSneaking();

        if ("REQUIRED".equals(sneakBehavior) && !isSneaking) return;
        if ("INVERTED".equals(sneakBehavior) && isSneaking) return;

        ItemStack handItem = player.getInventory().getItemInMainHand();

        boolean requireAxe = plugin.getConfig().getBoolean("requirements.require-axe", true);
        if (requireAxe && (handItem == null || handItem.getType() == Material.AIR
                || !Tag.ITEMS_AXES.isTagged(handItem.getType()))) return;

        boolean requireLeaves = plugin.getConfig().getBoolean("requirements.require-leaves", true);
        int minLeaves = plugin.getConfig().getInt("requirements.min-leaves", 5);
        int leafScanRange = plugin.getConfig().getInt("requirements.leaf-scan-range", 2);
        int maxLogs = plugin.getConfig().getInt("limits.max-logs", 256);
        boolean breakDownwards = plugin.getConfig().getBoolean("limits.break-downwards", false);

        // Logs connected to the hit block, capped at max-logs; with break-downwards false the
        // detector is asked not to follow logs below it.
        TreeDetector.TreeResult treeResult = TreeDetector.detect(block, maxLogs, requireLeaves, minLeaves, leafScanRange, breakDownwards);
        // A tree not judged natural returns here, before the cancel, so vanilla breaks just the
        // one block.
        if (!treeResult.isNatural()) return;

        Set<Block> logsToBreak = treeResult.getLogs();
        if (logsToBreak.isEmpty()) return;

        // From here the plugin breaks or animates every log itself, the hit one included, so the
        // vanilla break is cancelled.
        event.setCancelled(true);

        applyDurability = plugin.getConfig().getBoolean("balancing.apply-durability", true);
        respectUnbreaking = plugin.getConfig().getBoolean("balancing.respect-unbreaking", true);
        boolean applyExhaustion = plugin.getConfig().getBoolean("balancing.apply-exhaustion", true);
        // The exhaustion added is this value times the broken count; for example 0.005 with 40
        // logs adds 0.2.
        double exhaustionPerLog = plugin.getConfig().getDouble("balancing.exhaustion-per-log", 0.005);

        int brokenCount = 0;

        boolean animationEnabled = plugin.getConfig().getBoolean("animation.enabled", true);
        String fellMode = plugin.getConfig().getString("animation.fell-mode", "INSTANT").toUpperCase();

        // The laydown path filters logs and leaves by protection without simulated events, finds
        // leaves only around allowed logs, and charges one wear roll per allowed log before
        // animating. Its count includes leaves, so exhaustion counts them too, and it plays no
        // break sound.
        if ("LAYDOWN".equals(fellMode)) {
            ItemStack currentHandItem = player.getInventory().getItemInMainHand();

            Set<Block> allowedLogs = new LinkedHashSet<>();
            for (Block logBlock : logsToBreak) {
                if (ProtectionManager.canBreak(player, logBlock)) {
                    allowedLogs.add(logBlock);
                }
            }
            Set<Material> leafTypes = TreeDetector.getMatchingLeaves(block.getType());
            Set<Block> leavesToAnimate = TreeDetector.detectLeaves(allowedLogs, leafTypes,
                    plugin.getConfig().getInt("animation.max-animated-leaves", 150));
            Set<Block> allowedLeaves = new LinkedHashSet<>();
            for (Block leafBlock : leavesToAnimate) {
                if (ProtectionManager.canBreak(player, leafBlock)) {
                    allowedLeaves.add(leafBlock);
                }
            }

            // Nothing left to fell; the event stays cancelled.
            if (allowedLogs.isEmpty()) return;

            applyDurabilityWear(player, allowedLogs.size(), currentHandItem);

            brokenCount = allowedLogs.size() + allowedLeaves.size();
            treeAnimator.animateLaydown(player, block, allowedLogs, allowedLeaves);

            if (applyExhaustion && brokenCount > 0) {
                player.setExhaustion(player.getExhaustion() + (float) (exhaustionPerLog * brokenCount));
            }

            removeChoppingFatigue(player);

            return;
        }

        // With animate true processLogBreak does not break the block; it only checks protection
        // and wears the tool. The logs it reports, up to max-animated-logs, go to animateFall.
        // Logs past that cap still count for exhaustion and wear.
        if (animationEnabled) {
            Set<Block> allowedLogs = new LinkedHashSet<>();
            ItemStack currentHandItem = player.getInventory().getItemInMainHand();
            int maxAnimLogs = plugin.getConfig().getInt("animation.max-animated-logs", 128);

            boolean firstLogSimulated = false;

            for (Block logBlock : logsToBreak) {
                // Re-read each time because processLogBreak may have cleared the main hand when
                // the tool broke.
                currentHandItem = player.getInventory().getItemInMainHand();
                if (requireAxe && (currentHandItem == null || currentHandItem.getType() == Material.AIR
                        || !Tag.ITEMS_AXES.isTagged(currentHandItem.getType()))) break;

                boolean shouldAnimate = allowedLogs.size() < maxAnimLogs;
                // Only the first log's protection check simulates a break event; the rest are
                // checked without one.
                boolean simulate = !firstLogSimulated;
                int result = processLogBreak(player, logBlock, true, simulate);
                firstLogSimulated = true;
                if (result == RESULT_TOOL_BROKEN) break;

                if (result == RESULT_TOOL_BROKEN_WITH_BLOCK) {
                    // The log that broke the tool still counts and is animated if under the cap,
                    // but the loop ends there.
                    if (shouldAnimate) allowedLogs.add(logBlock);
                    brokenCount++;
                    break;
                }
                if (result == RESULT_BROKE && shouldAnimate) {
                    allowedLogs.add(logBlock);
                }
                brokenCount += (result == RESULT_BROKE ? 1 : 0);
            }

            // Leaves are searched only around logs that will actually be animated, and each leaf
            // must pass protection too.
            if (!allowedLogs.isEmpty()) {
                int maxLeaves = plugin.getConfig().getInt("animation.max-animated-leaves", 150);
                Set<Material> leafTypes = TreeDetector.getMatchingLeaves(block.getType());
                Set<Block> leavesToAnimate = TreeDetector.detectLeaves(allowedLogs, leafTypes, maxLeaves);
                Set<Block> allowedLeaves = new LinkedHashSet<>();
                for (Block leafBlock : leavesToAnimate) {
                    if (ProtectionManager.canBreak(player, leafBlock)) {
                        allowedLeaves.add(leafBlock);
                    }
                }
                treeAnimator.animateFall(player, block, allowedLogs, allowedLeaves, currentHandItem);
            }
        } else {
            // Same loop without animation: processLogBreak breaks each log in place with the held
            // tool, and the cap on animated logs does not apply.
            boolean firstNonAnimSimulated = false;
            for (Block logBlock : logsToBreak) {
                boolean simulate = !firstNonAnimSimulated;
                int result = processLogBreak(player, logBlock, false, simulate);
                firstNonAnimSimulated = true;
                if (result == RESULT_TOOL_BROKEN) break;
                if (result == RESULT_TOOL_BROKEN_WITH_BLOCK) {
                    brokenCount++;
                    break;
                }
                brokenCount += (result == RESULT_BROKE ? 1 : 0);
            }
        }

        if (applyExhaustion && brokenCount > 0) {
            float addedExhaustion = (float) (exhaustionPerLog * brokenCount);
            player.setExhaustion(player.getExhaustion() + addedExhaustion);
        }

        // A single broken log sounds like a normal break, so the extra felling sounds need at
        // least two.
        if (brokenCount > 1) {
            boolean playSound = plugin.getConfig().getBoolean("effects.play-sound", true);
            if (playSound) {
                block.getWorld().playSound(block.getLocation(), Sound.BLOCK_WOOD_BREAK, 1.3f, 0.6f);
                block.getWorld().playSound(block.getLocation(), Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 0.8f, 0.8f);
            }
        }

        // Fatigue from the damage phase is only needed while chopping; it is cleared once the fell
        // is done.
        removeChoppingFatigue(player);
    }

    /**
     * Handles block damage events to apply mining fatigue based on tree size.
     *
     * @param event The block damage event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        // Runs the same gates and tree detection as onBlockBreak when a player starts mining a
        // block, so fatigue only applies to trees that would fell.
        if (!plugin.getConfig().getBoolean("enabled", true)) return;
        if (!plugin.getConfig().getBoolean("chopping-difficulty.enabled", true)) return;

        Block block = event.getBlock();

        if (!Tag.LOGS.isTagged(block.getType())) return;

        Player player = event.getPlayer();

        String sneakBehavior = plugin.getConfig().getString("sneak-behavior", "REQUIRED").toUpperCase();
        boolean isSneaking = player.isSneaking();

        if ("REQUIRED".equals(sneakBehavior) && !isSneaking) return;
        if ("INVERTED".equals(sneakBehavior) && isSneaking) return;

        ItemStack handItem = player.getInventory().getItemInMainHand();

        boolean requireAxe = plugin.getConfig().getBoolean("requirements.require-axe", true);
        if (requireAxe && (handItem == null || handItem.getType() == Material.AIR
                || !Tag.ITEMS_AXES.isTagged(handItem.getType()))) return;

        boolean requireLeaves = plugin.getConfig().getBoolean("requirements.require-leaves", true);
        int minLeaves = plugin.getConfig().getInt("requirements.min-leaves", 5);
        int leafScanRange = plugin.getConfig().getInt("requirements.leaf-scan-range", 2);
        int maxLogs = plugin.getConfig().getInt("limits.max-logs", 256);
        boolean breakDownwards = plugin.getConfig().getBoolean("limits.break-downwards", false);

        TreeDetector.TreeResult treeResult = TreeDetector.detect(block, maxLogs, requireLeaves, minLeaves, leafScanRange, breakDownwards);
        if (!treeResult.isNatural()) return;

        int treeSize = treeResult.getLogs().size();
        // A single log is an ordinary break and gets no fatigue.
        if (treeSize <= 1) return;

        int scaleFactor = plugin.getConfig().getInt("chopping-difficulty.scale-factor", 15);
        int maxAmplifier = plugin.getConfig().getInt("chopping-difficulty.max-amplifier", 4);

        // Integer division: 40 logs with scale-factor 15 give 2 (fatigue level III), and 100 logs
        // give 6, capped to 4. A scale-factor of 0 makes the division throw ArithmeticException.
        int amplifier = Math.min(maxAmplifier, treeSize / scaleFactor);

        // Lasts 100 ticks, about five seconds, and is ambient with no particles and no icon;
        // removeChoppingFatigue uses the ambient and particle flags to tell this effect apart from
        // others.
        PotionEffect fatigue = new PotionEffect(
                PotionEffectType.SLOW_DIGGING,
                100, 
                amplifier,
                true, 
                false, 
                false 
        );
        player.addPotionEffect(fatigue);
        player.setMetadata(FATIGUE_SOURCE_KEY, new FixedMetadataValue(plugin, true));
    }

    /**
     * Removes chopping fatigue when the player switches items.
     *
     * @param event The player item held event
     */
    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        removeChoppingFatigue(event.getPlayer());
    }

    /**
     * Removes the chopping fatigue effect from a player.
     *
     * @param player The player to remove fatigue from
     */
    private void removeChoppingFatigue(Player player) {
        // Without the marker, any fatigue the player has came from elsewhere and is left alone.
        if (!player.hasMetadata(FATIGUE_SOURCE_KEY)) return;
        player.removeMetadata(FATIGUE_SOURCE_KEY, plugin);
        // The marker may outlast the effect: only the ambient fatigue without particles added above
        // is this listener's.
        PotionEffect active = player.getPotionEffect(PotionEffectType.SLOW_DIGGING);
        if (active != null && active.isAmbient() && !active.hasParticles()) {
            player.removePotionEffect(PotionEffectType.SLOW_DIGGING);
        }
    }

    /**
     * Processes breaking of a single log block.
     *
     * @param player         The player breaking the log
     * @param logBlock       The log block to break
     * @param animate        Whether animation is enabled
     * @param simulateEvent  Whether to simulate a block break event
     * @return The result of the break attempt (RESULT_SKIPPED, RESULT_BROKE, etc.)
     */
    private int processLogBreak(Player player, Block logBlock, boolean animate, boolean simulateEvent) {
        // Added before any check and removed in the finally block, so the block is marked exactly
        // while it is handled, even if a step throws.
        currentlyFelling.add(logBlock);
        try {
            // A denied log is skipped with no tool wear.
            if (!ProtectionManager.canBreak(player, logBlock, simulateEvent)) {
                return RESULT_SKIPPED;
            }

            ItemStack currentHandItem = player.getInventory().getItemInMainHand();
            // An earlier log may have broken the axe, so the hand is checked again; without an axe
            // when one is required, felling stops.
            if (isRequiredAxeMissing(player, currentHandItem)) {
                return RESULT_TOOL_BROKEN;
            }

            if (applyDurability && currentHandItem != null && currentHandItem.getType() != Material.AIR) {
                ItemMeta meta = currentHandItem.getItemMeta();
                if (meta instanceof Damageable damageable) {
                    // DURABILITY is the Unbreaking enchantment.
                    int unbreakingLevel = currentHandItem.getEnchantmentLevel(Enchantment.DURABILITY);

                    boolean takeDamage = true;
                    if (respectUnbreaking && unbreakingLevel > 0) {
                        // Each point of wear is taken with chance 1/(level+1); Unbreaking III
                        // gives 1 in 4.
                        takeDamage = Math.random() < (1.0 / (unbreakingLevel + 1));
                    }

                    if (takeDamage) {
                        int newDamage = damageable.getDamage() + 1;

                        // The tool breaks once the new damage reaches its maximum durability, and
                        // the main hand is cleared.
                        // An item with no durability, such as a block stack, never breaks.
                        int maxDurability = currentHandItem.getType().getMaxDurability();
                        if (maxDurability > 0 && newDamage >= maxDurability) {
                            player.getInventory().setItemInMainHand(null);
                            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);

                            // Without animation the log is still broken even though the tool is
                            // gone, matching the count that TOOL_BROKEN_WITH_BLOCK adds.
                            if (!animate) {
                                logBlock.breakNaturally();
                            }
                            return RESULT_TOOL_BROKEN_WITH_BLOCK;
                        }

                        damageable.setDamage(newDamage);
                        // The damage lives on the meta copy, so it must be written back to the
                        // stack to take effect.
                        currentHandItem.setItemMeta(meta);
                    }
                }
            }

            // When animating, the block is left in place and only reported as broken.
            if (animate) {
                return RESULT_BROKE;
            } else {
                logBlock.breakNaturally(currentHandItem);
                return RESULT_BROKE;
            }
        } finally {
            currentlyFelling.remove(logBlock);
        }
    }

    /**
     * Checks whether an axe is required but the player is not holding one.
     *
     * @param player         The player to check
     * @param currentHandItem The current item in the player's hand
     * @return true if an axe is required and missing, false otherwise
     */
    private boolean isRequiredAxeMissing(Player player, ItemStack currentHandItem) {
        boolean requireAxe = plugin.getConfig().getBoolean("requirements.require-axe", true);
        if (requireAxe) {
            return currentHandItem == null || currentHandItem.getType() == Material.AIR
                    || !Tag.ITEMS_AXES.isTagged(currentHandItem.getType());
        }
        return false;
    }

    /**
     * Applies durability wear to the tool based on the number of logs broken.
     *
     * @param player         The player using the tool
     * @param logCount       The number of logs broken
     * @param tool           The tool being used
     */
    private void applyDurabilityWear(Player player, int logCount, ItemStack tool) {
        if (!applyDurability || tool == null || tool.getType() == Material.AIR) return;
        ItemMeta meta = tool.getItemMeta();
        if (!(meta instanceof Damageable damageable)) return;

        int unbreakingLevel = tool.getEnchantmentLevel(Enchantment.DURABILITY);

        for (int i = 0; i < logCount; i++) {
            boolean takeDamage = true;
            if (respectUnbreaking && unbreakingLevel > 0) {
                takeDamage = Math.random() < (1.0 / (unbreakingLevel + 1));
            }

            if (takeDamage) {
                int newDamage = damageable.getDamage() + 1;
                // The hand is cleared the moment wear reaches the maximum, and the method returns
                // before the meta is written back.
                if (newDamage >= tool.getType().getMaxDurability()) {
                    player.getInventory().setItemInMainHand(null);
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                    return;
                }
                damageable.setDamage(newDamage);
            }
        }
        tool.setItemMeta(meta);
    }
}
