/*
 * Trims what a player carries to the gear tier picked by the size of their own claim: golden
 * apples, enchanted golden apples, and enchantment levels on armor and weapons. The join handler
 * and enforceOnline both feed players into enforce. Limits and settings are read afresh on each
 * call, so a reload takes effect on the next pass. Each apple type has one budget shared by all
 * its stacks and spent in slot order. The enchantment cap applies to each item on its own. A
 * player is told only when something actually changed and notification is on.
 */
package com.solraro.territorypvp.listeners;

import com.solraro.territorypvp.TerritoryPvpPlugin;
import com.solraro.territorypvp.config.TerritoryGearLimits;
import com.solraro.territorypvp.util.Messaging;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Applies {@link TerritoryGearLimits} to what players carry: the tier of the own claim's chunk
 * columns caps golden apples, enchanted golden apples and armor/weapon enchant levels. Runs for
 * every online player on the plugin's sweep timer, and for a player when they join.
 */
public final class GearLimitListener implements Listener {

    private final TerritoryPvpPlugin plugin;

    public GearLimitListener(TerritoryPvpPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * MONITOR runs after the NORMAL-priority join handling in GameListeners, so a starting claim
     * made on a first join is already in the store when the tier is chosen.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        enforce(event.getPlayer());
    }

    /**
     * Each online player is checked on their own; enforce returns early for anyone outside a game
     * world or when limits are off.
     */
    public void enforceOnline() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            enforce(player);
        }
    }

    private void enforce(Player player) {
        TerritoryGearLimits limits = plugin.getTerritoryGearLimits();
        if (!limits.enabled() || !plugin.getTerritorySettings().isWorldGame(player.getWorld())) {
            return;
        }
        // A player without a claim is rated at 0 columns, as /claim tier shows.
        int cols = plugin.getClaimStore().getClaim(player.getUniqueId())
                .map(TerritoryGearLimits::chunkColumnsForClaim)
                .orElse(0);
        TerritoryGearLimits.GearTier tier = limits.tierFor(cols);

        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getContents();
        // These are remaining budgets that each kept stack uses up. With a cap of 24 and stacks of
        // 30 then 5, the first stack keeps 24 (6 taken). The second keeps 0 and is cleared, so 11
        // are taken in all.
        int gapplesLeft = tier.maxGoldenApples();
        int egapplesLeft = tier.maxEnchantedGoldenApples();
        int applesTaken = 0;
        int enchantsLowered = 0;
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null) {
                continue;
            }
            Material type = item.getType();
            if (type == Material.GOLDEN_APPLE || type == Material.ENCHANTED_GOLDEN_APPLE) {
                // Stacks are kept in slot order until the cap is used up; the rest is taken.
                int allowed = type == Material.GOLDEN_APPLE ? gapplesLeft : egapplesLeft;
                int keep = Math.min(item.getAmount(), allowed);
                if (type == Material.GOLDEN_APPLE) {
                    gapplesLeft -= keep;
                } else {
                    egapplesLeft -= keep;
                }
                if (keep < item.getAmount()) {
                    applesTaken += item.getAmount() - keep;
                    // A stack with nothing left is removed from its slot instead of being set to
                    // amount 0.
                    if (keep == 0) {
                        inv.setItem(slot, null);
                    } else {
                        item.setAmount(keep);
                    }
                }
            } else if (!tier.unlimitedEnchants()
                    && (TerritoryGearLimits.isArmor(type) || TerritoryGearLimits.isWeaponLike(type))) {
                // A level is lowered by adding the same enchantment again at the cap, which
                // replaces the old level. Each lowered enchantment counts once: a sword with
                // sharpness 5 under a cap of 4 adds one to enchantsLowered.
                for (Map.Entry<Enchantment, Integer> e : item.getEnchantments().entrySet()) {
                    if (e.getValue() > tier.enchantMaxLevel()) {
                        item.addUnsafeEnchantment(e.getKey(), tier.enchantMaxLevel());
                        enchantsLowered++;
                    }
                }
            }
        }

        // The template comes from the config, with a built-in default. When the tier has no
        // enchant cap, %level% shows "-", because in that case only apples can have been taken.
        if ((applesTaken > 0 || enchantsLowered > 0) && limits.notifyPlayer()) {
            Messaging.send(player, plugin.getConfig()
                    .getString(
                            "messages.gear-capped",
                            "&cYour territory tier (\u2265%threshold% chunk columns) capped your gear: &f%apples% &capples taken, &f%enchants% &cenchantments lowered to level &f%level%&c.")
                    .replace("%threshold%", Integer.toString(tier.atLeastChunkColumns()))
                    .replace("%apples%", Integer.toString(applesTaken))
                    .replace("%enchants%", Integer.toString(enchantsLowered))
                    .replace("%level%", tier.unlimitedEnchants() ? "-" : Integer.toString(tier.enchantMaxLevel())));
        }
    }
}
