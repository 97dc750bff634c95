// Stand-in of the Paper/Bukkit API, which no registry here serves.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods take events. */
public interface Listener {
}
