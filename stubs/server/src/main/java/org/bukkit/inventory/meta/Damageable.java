// Stand-in for the Paper server API (not the real server): meta of an item that wears.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);

    boolean hasDamage();
}
