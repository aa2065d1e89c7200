// Stand-in for the Paper server (not the real server): the meta of every item, damageable and with a
// persistent data container.
package org.bukkit.inventory;

import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;

final class ItemMetaImpl implements Damageable {
    private int damage;
    private PersistentDataContainer container = new PersistentDataContainer();

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    boolean isEmpty() {
        return damage == 0 && container.isEmpty();
    }

    @Override
    public ItemMetaImpl clone() {
        ItemMetaImpl copy = new ItemMetaImpl();
        copy.damage = damage;
        copy.container = container.copy();
        return copy;
    }
}
