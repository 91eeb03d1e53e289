package com.solraro.territorypvp.util;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Resolves a readable name for an owner UUID (online player, cached offline profile, or UUID fallback).
 */
public final class OwnerDisplay {

    private OwnerDisplay() {
    }

    public static String ownerName(Server server, UUID ownerId) {
        // An online player gives their current name.
        Player online = server.getPlayer(ownerId);
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer off = server.getOfflinePlayer(ownerId);
        String n = off.getName();
        // An offline profile can have a null or blank name, so the UUID string is the fallback.
        return n != null && !n.isBlank() ? n : ownerId.toString();
    }
}
