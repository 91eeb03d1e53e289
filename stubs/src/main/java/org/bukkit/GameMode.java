// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
