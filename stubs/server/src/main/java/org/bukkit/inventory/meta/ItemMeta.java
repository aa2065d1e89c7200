// Stand-in for the Paper server API (not the real server): the meta of an item.
package org.bukkit.inventory.meta;

import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
