// Stand-in for the Paper server API (not the real server): a player's 36 slots; the main hand is the
// live item in the held hotbar slot.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];
    private int heldSlot;

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    /**
     * The held item itself (changes to it change the inventory), or an AIR stack for an empty hand; a
     * stack whose amount went to 0 is gone, as on the server.
     */
    public ItemStack getItemInMainHand() {
        ItemStack item = slots[heldSlot];
        return item == null || item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        slots[heldSlot] = item;
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    /**
     * There is no 0 to 8 check here; the server rejects other slots with IllegalArgumentException.
     */
    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }
}
