// Stand-in for the Paper server API (not the real server): the enchantments the plugin looks up.
package org.bukkit.enchantments;

import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment(NamespacedKey.minecraft("unbreaking"));
    /**
     * Only unbreaking is known here; the server knows every enchantment.
     */
    private static final Map<NamespacedKey, Enchantment> BY_KEY = Map.of(UNBREAKING.key, UNBREAKING);

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }
}
