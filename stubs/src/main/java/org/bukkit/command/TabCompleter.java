// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
