// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

public final class ItemStack {
    private final Material type;
    private int amount;
    private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return Map.copyOf(enchantments);
    }

    /** Sets the level with no upper bound. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    @Override
    public String toString() {
        return type + " x" + amount + (enchantments.isEmpty() ? "" : " " + enchantments);
    }
}
