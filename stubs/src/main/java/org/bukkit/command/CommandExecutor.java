// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
