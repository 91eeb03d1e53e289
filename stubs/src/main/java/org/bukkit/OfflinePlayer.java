// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();
}
