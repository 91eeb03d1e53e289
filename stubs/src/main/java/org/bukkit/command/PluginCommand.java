// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.command;

import java.util.List;

/** A command declared in plugin.yml; without an executor it does nothing. */
public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Stand-in: runs the executor; false when there is none. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** Stand-in: asks the tab completer; empty when there is none. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
