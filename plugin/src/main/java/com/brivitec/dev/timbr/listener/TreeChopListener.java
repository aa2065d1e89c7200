/*
 * Turns a player's log break into a whole-tree fell and slows the chopping of large trees. A break
 * passes through the global switch, sneak behaviour, axe requirement and tool cooldown. The
 * vanilla break is then cancelled and detection moves to the region task for the block, whose
 * result goes to the player's entity task for animation, exhaustion, durability and stats. Block
 * damage adds an ambient Mining Fatigue scaled by tree size and marks the player with metadata. A
 * hotbar change removes that effect only when the marker and the effect's flags show this listener
 * applied it. Config is read at each break and damage event.
 */
package com.brivitec.dev.timbr.listener;

import com.brivitec.dev.timbr.ProtectionManager;
import com.brivitec.dev.timbr.TreeCapitator;
import com.brivitec.dev.timbr.TreeDetector;
import com.brivitec.dev.timbr.animation.AnimationConfig;
import com.brivitec.dev.timbr.animation.AnimationEngine;
import com.brivitec.dev.timbr.animation.AnimationFeedback;
import com.brivitec.dev.timbr.placeholder.TimbrPlaceholderExpansion;
import com.brivitec.dev.timbr.scheduler.SchedulerTask;
import com.brivitec.dev.timbr.scheduler.SchedulerUtil;
import com.brivitec.dev.timbr.tool.ToolMetadataManager;
import com.brivitec.dev.timbr.trees.CustomTreesManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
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
 * Main listener that intercepts block breaks to detect and animate tree felling.
 */
public final class TreeChopListener implements Listener {

    /**
     * Metadata key set on players given chopping fatigue; removeChoppingFatigue does nothing
     * without it.
     */
    private static final String FATIGUE_SOURCE_KEY = "timbr_chopping_fatigue";

    private final Plugin plugin;
    private final TreeCapitator treeCapitator;
    private final AnimationEngine animationEngine;
    private final AnimationFeedback feedback;

    private final Set<Block> currentlyFelling = Collections.synchronizedSet(new HashSet<>());

    public TreeChopListener(Plugin plugin, AnimationEngine animationEngine, AnimationFeedback feedback) {
        this.plugin = plugin;
        // The cast means constructing this with any Plugin other than TreeCapitator throws
        // ClassCastException.
        this.treeCapitator = (TreeCapitator) plugin;
        this.animationEngine = animationEngine;
        this.feedback = feedback;
    }

    /**
     * With ignoreCancelled, breaks already cancelled by lower-priority handlers are skipped, and
     * at HIGH this handler cancels the break before MONITOR listeners see it.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Returns while ProtectionManager reports a simulation in progress, so breaks seen during
        // one never start a fell.
        if (ProtectionManager.isSimulating()) {
            return;
        }

        if (!plugin.getConfig().getBoolean("enabled", true)) {
            return;
        }

        Block block = event.getBlock();

        // Ignore if already being felled by us
        if (currentlyFelling.contains(block)) {
            return;
        }

        // Check if it's a log
        if (!TreeDetector.isAnyLog(block.getType())) {
            return;
        }

        Player player = event.getPlayer();
        AnimationConfig animationConfig = new AnimationConfig(treeCapitator);

        // --- Sneak / behavior check ---
        String behavior = plugin.getConfig().getString("sneak-behavior", "REQUIRED").toUpperCase();
        boolean isSneaking = player.isSneaking();

        // REQUIRED demands sneaking and sends feedback otherwise, INVERTED lets sneaking players
        // break normally, and any other value fells whether or not the player sneaks. In every
        // refusal here the event is left uncancelled, so the vanilla break goes ahead.
        if ("REQUIRED".equals(behavior) && !isSneaking) {
            feedback.onNotSneaking(player, animationConfig);
            return;
        }
        if ("INVERTED".equals(behavior) && isSneaking) {
            return; // Vanilla break
        }

        // --- Tool check ---
        ItemStack tool = player.getInventory().getItemInMainHand();
        boolean requireAxe = plugin.getConfig().getBoolean("requirements.require-axe", true);

        // When no axe is required, any item or an empty hand passes; the cooldown and durability
        // steps later run on that item.
        if (requireAxe) {
            if (tool == null || tool.getType() == Material.AIR || !Tag.ITEMS_AXES.isTagged(tool.getType())) {
                feedback.onWrongTool(player, animationConfig);
                return;
            }
        }

        // --- Cooldown check ---
        long cooldown = ToolMetadataManager.getCooldown(tool);
        // The stored value is an absolute end time in milliseconds, with 0 meaning none, and an
        // expired one is reset to 0. Example: a stored 10000 at a current time of 9200 leaves 800
        // ms, which is reported while the break stays vanilla.
        if (cooldown > 0) {
            long remaining = cooldown - System.currentTimeMillis();
            if (remaining > 0) {
                feedback.onCooldown(player, remaining, animationConfig);
                return;
            }
            ToolMetadataManager.setCooldown(tool, 0L);
        }

        // --- Config values ---
        boolean requireLeaves = plugin.getConfig().getBoolean("requirements.require-leaves", true);
        int minLeaves = plugin.getConfig().getInt("requirements.min-leaves", 5);
        int leafScanRange = plugin.getConfig().getInt("requirements.leaf-scan-range", 2);
        int maxLogs = plugin.getConfig().getInt("limits.max-logs", 256);
        boolean breakDownwards = plugin.getConfig().getBoolean("limits.break-downwards", false);

        // Custom tree overrides
        CustomTreesManager customTrees = treeCapitator.getCustomTreesManager();
        // A custom-tree entry replaces the leaf and downward settings, while max-logs always stays
        // the global value.
        if (customTrees != null && customTrees.isCustomLog(block.getType())) {
            CustomTreesManager.CustomTreeData ctd = customTrees.getCustomTree(block.getType());
            if (ctd != null) {
                requireLeaves = ctd.isRequireLeaves();
                minLeaves = ctd.getMinLeaves();
                leafScanRange = ctd.getLeafScanRange();
                breakDownwards = ctd.isBreakDownwards();
            }
        }

        // Cancel the vanilla break; the tree is handled on the region thread, which breaks the hit
        // log alone where the tree is refused as not natural or too large.
        event.setCancelled(true);

        // Run detection on the Region Thread
        final Player finalPlayer = player;
        final ItemStack finalTool = tool;
        final int finalMaxLogs = maxLogs;
        final boolean finalRequireLeaves = requireLeaves;
        final int finalMinLeaves = minLeaves;
        final int finalLeafScanRange = leafScanRange;
        final boolean finalBreakDownwards = breakDownwards;

        // The config values were already read on this thread and are passed in, so detection uses
        // the settings as they were at the moment of the break.
        SchedulerUtil.runRegionTask(plugin, block.getLocation(), () -> {
            processTreeOnRegion(
                finalPlayer,
                block,
                finalTool,
                finalMaxLogs,
                finalRequireLeaves,
                finalMinLeaves,
                finalLeafScanRange,
                finalBreakDownwards
            );
        });
    }

    /**
     * Runs on the region task for startBlock, and first re-checks that the player is still online
     * and the block is still a log, since time has passed since scheduling. Because the vanilla
     * break was cancelled, the not-natural and too-large paths break only the hit log with the
     * tool. When the result is empty or every log is protected, the block is left standing.
     */
    private void processTreeOnRegion(Player player, Block startBlock, ItemStack tool, int maxLogs,
                                     boolean requireLeaves, int minLeaves, int leafScanRange, boolean breakDownwards) {
        if (!player.isOnline()) return;
        if (!TreeDetector.isAnyLog(startBlock.getType())) return;

        // Detect the tree structure (must run on owning region)
        TreeDetector.TreeResult result = TreeDetector.detect(
            startBlock,
            maxLogs,
            requireLeaves,
            minLeaves,
            leafScanRange,
            breakDownwards
        );

        // Bail if not a real tree
        if (!result.isNatural()) {
            startBlock.breakNaturally(tool);
            runPlayerTask(player, () -> feedback.onTreeNotNatural(player, new AnimationConfig(treeCapitator)));
            return;
        }

        Set<Block> logs = result.getLogs();
        if (logs.isEmpty()) return;

        // Cap tree size
        if (logs.size() > maxLogs) {
            startBlock.breakNaturally(tool);
            runPlayerTask(player, () -> feedback.onTooLarge(player, maxLogs, new AnimationConfig(treeCapitator)));
            return;
        }

        // --- Block protection checks ---
        Set<Block> safeLogs = new LinkedHashSet<>();
        // Protected logs are dropped one by one instead of cancelling the whole fell, and the
        // LinkedHashSet keeps the order in which detection returned them.
        for (Block log : logs) {
            if (ProtectionManager.canBreak(player, log)) {
                safeLogs.add(log);
            }
        }

        // If player can't break any logs, notify and abort. 
        if (safeLogs.isEmpty()) {
            runPlayerTask(player, () -> feedback.onProtected(player, new AnimationConfig(treeCapitator)));
            return;
        }

        // Detect physical leaves for animation and destruction
        CustomTreesManager customTrees = treeCapitator.getCustomTreesManager();
        Set<Material> leafMaterials;
        // Leaf materials follow the custom-tree entry when the hit log is custom; otherwise they
        // are the vanilla leaves matching the log type.
        if (customTrees != null && customTrees.isCustomLog(startBlock.getType())) {
            leafMaterials = customTrees.getCustomLeaves(startBlock.getType());
        } else {
            leafMaterials = TreeDetector.getMatchingLeaves(startBlock.getType());
        }

        int maxAnimBlocks = plugin.getConfig().getInt("animation.max-animated-leaves", 150);
        // Leaves are searched from the permitted logs only, so nothing is found by way of a
        // protected log.
        Set<Block> nearbyLeaves = TreeDetector.detectLeaves(safeLogs, leafMaterials, maxAnimBlocks);

        // Filter leaves based on protection
        Set<Block> safeLeaves = new LinkedHashSet<>();
        for (Block leaf : nearbyLeaves) {
            if (ProtectionManager.canBreak(player, leaf)) {
                safeLeaves.add(leaf);
            }
        }

        // The item the log was broken with, also where the player has picked another slot since.
        runPlayerTask(player, () -> {
            // Hands the filtered results to the player's entity task, where exhaustion, the tool
            // and feedback are handled.
            finishChopping(player, startBlock, safeLogs, safeLeaves, tool);
        });
    }

    /**
     * Starts the fall animation first, then adds exhaustion, tool wear and stats. Exhaustion
     * counts logs plus leaves: 40 logs and 60 leaves at 0.005 adds 0.5, while durability and stats
     * count the logs only.
     */
    private void finishChopping(Player player, Block startBlock, Set<Block> safeLogs, Set<Block> safeLeaves, ItemStack tool) {
        if (!player.isOnline()) return; // Safety check.

        AnimationConfig animationConfig = new AnimationConfig(treeCapitator);
        feedback.onStartChopping(player, animationConfig);

        // Animate the fall
        animationEngine.animateFall(player, startBlock, safeLogs, safeLeaves, tool);

        // Apply exhaustion based on whole tree size (logs + leaves)
        boolean balanceExhaustion = plugin.getConfig().getBoolean("balancing.apply-exhaustion", true);
        double exhaustionPerLog = plugin.getConfig().getDouble("balancing.exhaustion-per-log", 0.005);
        if (balanceExhaustion && !safeLogs.isEmpty()) {
            int treeSize = safeLogs.size() + safeLeaves.size();
            player.setExhaustion(player.getExhaustion() + (float) (exhaustionPerLog * treeSize));
        }

        // --- Apply durability + track stats ---
        applyDurabilityAndTrack(player, tool, safeLogs.size());

        // Increment PlaceholderAPI stats
        TimbrPlaceholderExpansion papi = treeCapitator.getPlaceholderExpansion();
        if (papi != null) {
            // One tree per fell, with logs counted after protection filtering.
            papi.incrementTreesFelled(1);
            papi.incrementLogsFelled(safeLogs.size());
        }
    }

    private void runPlayerTask(Player player, Runnable task) {
        SchedulerTask t = SchedulerUtil.runEntityTask(plugin, player, task);
        if (t == null) {
            // Task could not be scheduled
            return;
        }
    }

    /**
     * Applies durability damage to the tool (respecting Unbreaking enchantment),
     * and updates the tool's chopping stats.
     *
     * @param player    the player
     * @param tool      the tool
     * @param logCount  number of logs felled
     */
    private void applyDurabilityAndTrack(Player player, ItemStack tool, int logCount) {
        // A null or air tool gets no wear, no stats and no cooldown.
        if (tool == null || tool.getType() == Material.AIR) return;

        boolean applyDurability = plugin.getConfig().getBoolean("balancing.apply-durability", true);
        boolean respectUnbreaking = plugin.getConfig().getBoolean("balancing.respect-unbreaking", true);

        if (applyDurability) {
            ItemMeta meta = tool.getItemMeta();
            if (meta instanceof Damageable damageable) {
                // Without Unbreaking handling, each felled log costs one durability point.
                int damageAmount = logCount;

                if (respectUnbreaking) {
                    // Looked up by its namespaced key; a null result or level 0 leaves the full
                    // damage.
                    Enchantment unbreaking = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
                    if (unbreaking != null) {
                        int level = tool.getEnchantmentLevel(unbreaking);
                        if (level > 0) {
                            damageAmount = calculateDurabilityDamage(logCount, level);
                        }
                    }
                }

                // The tool breaks once the new damage reaches its maximum durability, and is used up
                // in whichever slot it now is.
                int newDamage = damageable.getDamage() + damageAmount;
                int maxDurability = tool.getType().getMaxDurability();
                // A max durability of 0 means the item has none, so it is never broken here.
                // Example: damage 240 plus 12 on a 250-durability tool gives 252, which is at
                // least 250, so the stack amount becomes 0 and stats and cooldown are skipped.
                if (maxDurability > 0 && newDamage >= maxDurability) {
                    tool.setAmount(0);
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                    feedback.onAxeBroken(player, new AnimationConfig(treeCapitator));
                    return;
                }
                damageable.setDamage(newDamage);
                // The meta from getItemMeta is a copy, so it has to be set back or the new damage
                // is lost.
                tool.setItemMeta(meta);
            }
        }

        // Update tool stats
        ToolMetadataManager.incrementTreesFelled(tool);
        // Stats are reached only when the tool survived or no durability was applied.
        ToolMetadataManager.addTotalLogs(tool, logCount);

        // Set cooldown
        long cooldownMs = plugin.getConfig().getLong("cooldown.ms", 0L);
        // A cooldown.ms of 0 or less sets no cooldown; otherwise the stored value is now plus the
        // delay, which onBlockBreak compares with the current time.
        if (cooldownMs > 0) {
            ToolMetadataManager.setCooldown(tool, System.currentTimeMillis() + cooldownMs);
        }
    }

    /**
     * Calculates durability damage accounting for Unbreaking.
     * With Unbreaking level N, there is a 1/(N+1) chance of durability loss per use.
     */
    private int calculateDurabilityDamage(int uses, int unbreakingLevel) {
        // Divides the uses among level + 1 and rounds up: 10 logs at Unbreaking III gives ceil(10
        // / 4) = 3, and zero or negative uses give 0.
        if (uses <= 0) return 0;
        return (int) Math.ceil((double) uses / (unbreakingLevel + 1));
    }

    /**
     * At MONITOR with ignoreCancelled, this reacts only to damage that goes ahead, and it only
     * adds an effect.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        if (!plugin.getConfig().getBoolean("enabled", true)) return;
        if (!plugin.getConfig().getBoolean("chopping-difficulty.enabled", true)) return;

        Block block = event.getBlock();
        if (!TreeDetector.isAnyLog(block.getType())) return;

        Player player = event.getPlayer();

        String behavior = plugin.getConfig().getString("sneak-behavior", "REQUIRED").toUpperCase();
        boolean isSneaking = player.isSneaking();
        // Uses the same sneak and axe gates as onBlockBreak but stays silent, so fatigue only
        // reaches a swing that could fell.
        if ("REQUIRED".equals(behavior) && !isSneaking) return;
        if ("INVERTED".equals(behavior) && isSneaking) return;

        ItemStack tool = player.getInventory().getItemInMainHand();
        boolean requireAxe = plugin.getConfig().getBoolean("requirements.require-axe", true);
        if (requireAxe && (tool == null || tool.getType() == Material.AIR || !Tag.ITEMS_AXES.isTagged(tool.getType()))) {
            return;
        }

        boolean requireLeaves = plugin.getConfig().getBoolean("requirements.require-leaves", true);
        int minLeaves = plugin.getConfig().getInt("requirements.min-leaves", 5);
        int leafScanRange = plugin.getConfig().getInt("requirements.leaf-scan-range", 2);
        int maxLogs = plugin.getConfig().getInt("limits.max-logs", 256);
        boolean breakDownwards = plugin.getConfig().getBoolean("limits.break-downwards", false);

        // Detection runs on the thread that fired the event, at each damage start, with the global
        // settings; custom-tree overrides are not applied here.
        TreeDetector.TreeResult result = TreeDetector.detect(
            block, maxLogs, requireLeaves, minLeaves, leafScanRange, breakDownwards
        );

        if (!result.isNatural()) return;

        int treeSize = result.getLogs().size();
        // A lone log gets no fatigue.
        if (treeSize <= 1) return;

        int scaleDivisor = plugin.getConfig().getInt("chopping-difficulty.scale-factor", 15);
        int maxAmplifier = plugin.getConfig().getInt("chopping-difficulty.max-amplifier", 4);

        // Integer division sets the level: 40 logs with scale 15 gives 2, capped at max-amplifier.
        // Trees under 15 logs get amplifier 0, which is still fatigue level I, and a scale-factor
        // of 0 throws ArithmeticException.
        int amplifier = Math.min(maxAmplifier, treeSize / scaleDivisor);

        PotionEffectType fatigueType = resolveMiningFatigue();
        if (fatigueType == null) return;

        // No particles for chopping slowdown
        player.addPotionEffect(new PotionEffect(fatigueType, 100, amplifier, true, false, false));
        player.setMetadata(FATIGUE_SOURCE_KEY, new FixedMetadataValue(plugin, true));
    }

    /**
     * Tries the current name first and then the older one, catching Throwable so a failing lookup
     * moves on; it returns null when neither name resolves.
     */
    private PotionEffectType resolveMiningFatigue() {
        try {
            PotionEffectType type = PotionEffectType.getByName("MINING_FATIGUE");
            if (type != null) return type;
        } catch (Throwable ignored) {}
        try {
            return PotionEffectType.getByName("SLOW_DIGGING");
        } catch (Throwable ignored) {}
        return null;
    }

    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        // Any hotbar slot change clears the chopping fatigue.
        removeChoppingFatigue(event.getPlayer());
    }

    /**
     * Removes the fatigue only if this listener applied it: the marker may outlast that effect, so
     * the effect must also be the ambient one without particles that onBlockDamage adds.
     */
    private void removeChoppingFatigue(Player player) {
        if (!player.hasMetadata(FATIGUE_SOURCE_KEY)) return;

        // The marker is removed whether or not the effect is still active.
        player.removeMetadata(FATIGUE_SOURCE_KEY, plugin);
        PotionEffectType type = resolveMiningFatigue();
        PotionEffect active = type != null ? player.getPotionEffect(type) : null;
        if (active != null && active.isAmbient() && !active.hasParticles()) {
            player.removePotionEffect(type);
        }
    }
}
