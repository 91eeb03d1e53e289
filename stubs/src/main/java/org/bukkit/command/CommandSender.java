// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    void sendMessage(Component message);

    boolean hasPermission(String node);
}
