// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.command;

public abstract class Command {
}
