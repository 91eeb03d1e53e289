// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.inventory;

import org.bukkit.Material;

/** 36 storage slots (0 is the main hand), then boots, leggings, chestplate, helmet and off hand. */
public final class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[41];

    public synchronized ItemStack getItemInMainHand() {
        return slots[0] == null ? new ItemStack(Material.AIR, 0) : slots[0];
    }

    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    public synchronized ItemStack getItem(int slot) {
        return slots[slot];
    }

    public synchronized void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }
}
