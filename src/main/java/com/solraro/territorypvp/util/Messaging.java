package com.solraro.territorypvp.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Kyori component helpers for chat and actionbar.
 * Raw text uses {@code &} codes; components are built with
 * {@link LegacyComponentSerializer#legacyAmpersand()}.
 */
public final class Messaging {

    /**
     * One shared serializer reads & colour and format codes.
     */
    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.legacyAmpersand();

    private Messaging() {
    }

    /**
     * Chat message from a raw string using {@code &} legacy formatting.
     * Treats {@code null} as empty.
     */
    public static void send(CommandSender recipient, String rawAmpersand) {
        // Null text still sends, as an empty component.
        recipient.sendMessage(deserialize(rawAmpersand));
    }

    public static void send(Player recipient, Component message) {
        recipient.sendMessage(message);
    }

    /**
     * Paper action bar (no chat spam). Treats {@code null} as empty.
     */
    public static void sendActionBar(Player player, String rawAmpersand) {
        player.sendActionBar(deserialize(rawAmpersand));
    }

    public static void sendActionBar(Player player, Component component) {
        player.sendActionBar(component);
    }

    public static void clearActionBar(Player player) {
        // An empty component replaces any action bar text currently shown.
        player.sendActionBar(Component.empty());
    }

    private static Component deserialize(String raw) {
        // Null and "" both become an empty component instead of reaching the serializer.
        if (raw == null || raw.isEmpty()) {
            return Component.empty();
        }
        return AMPERSAND.deserialize(raw);
    }
}
