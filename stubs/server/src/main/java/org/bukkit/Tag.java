// Stand-in for the Paper server API (not the real server): the material tags the plugin reads.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

public interface Tag<T> {
    /** Logs, woods, stems and hyphae, stripped or not. */
    Tag<Material> LOGS = Values.of(m -> m.name().endsWith("_LOG") || m.name().endsWith("_WOOD")
            || m.name().endsWith("_STEM") && m != Material.MUSHROOM_STEM || m.name().endsWith("_HYPHAE"));
    Tag<Material> LEAVES = Values.of(m -> m.name().endsWith("_LEAVES"));
    Tag<Material> ITEMS_AXES = Values.of(m -> m.name().endsWith("_AXE"));

    boolean isTagged(T item);

    Set<T> getValues();

    /** A tag holding a fixed set of materials. */
    record Values<T>(Set<T> getValues) implements Tag<T> {
        static Values<Material> of(Predicate<Material> rule) {
            Set<Material> values = EnumSet.noneOf(Material.class);
            for (Material m : Material.values()) {
                if (rule.test(m)) values.add(m);
            }
            return new Values<>(values);
        }

        @Override
        public boolean isTagged(T item) {
            return getValues.contains(item);
        }
    }
}
