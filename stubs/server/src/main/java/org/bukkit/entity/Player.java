// Stand-in for the Paper server API (not the real server): an online player. It keeps the chat and
// action-bar messages and the sounds it received for reading.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Messages, action bars and sounds are only recorded for the host-side getters below, where the
 * server would deliver them to the player's client.
 */
public class Player extends Entity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> actionBars = Collections.synchronizedList(new ArrayList<>());
    private final List<Sound> sounds = Collections.synchronizedList(new ArrayList<>());
    private boolean sneaking;
    private boolean op;
    private float exhaustion;

    public Player(Server server, String name, Location location) {
        super(location.getWorld(), location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return getServer().getOnlinePlayers().contains(this);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public float getExhaustion() {
        return exhaustion;
    }

    public void setExhaustion(float exhaustion) {
        this.exhaustion = exhaustion;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // Effects never wear off here, since nothing counts their durations down, unlike on the
        // server.
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** A permission set on the player wins; otherwise operators have it (plugin.yml's "default: op"). */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    public void sendActionBar(Component message) {
        actionBars.add(message instanceof TextComponent text ? text.content() : message.toString());
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored; only the sound is kept.
        sounds.add(sound);
    }

    // ---- Host side ----

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public List<String> getActionBars() {
        synchronized (actionBars) {
            return new ArrayList<>(actionBars);
        }
    }

    public List<Sound> getPlayedSounds() {
        synchronized (sounds) {
            return new ArrayList<>(sounds);
        }
    }
}
