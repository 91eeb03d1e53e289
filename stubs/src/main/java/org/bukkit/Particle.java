// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit;

public enum Particle { END_ROD, FLAME, HAPPY_VILLAGER, SOUL_FIRE_FLAME }
