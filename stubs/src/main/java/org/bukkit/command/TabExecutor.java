// Stand-in of the Paper/Bukkit API.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
