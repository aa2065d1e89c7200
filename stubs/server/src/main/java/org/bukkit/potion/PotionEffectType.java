// Stand-in for the Paper server API (not the real server): the potion effects the plugin looks up.
package org.bukkit.potion;

import java.util.Map;

public final class PotionEffectType {
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("MINING_FATIGUE");
    private static final Map<String, PotionEffectType> BY_NAME = Map.of(MINING_FATIGUE.name, MINING_FATIGUE);

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static PotionEffectType getByName(String name) {
        // Knows only MINING_FATIGUE; other names give null.
        return BY_NAME.get(name);
    }
}
