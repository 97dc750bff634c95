// Stand-in of the Paper/Bukkit API, which no registry here serves.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
