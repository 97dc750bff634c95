// Stand-in of the Paper/Bukkit API.
package org.bukkit.event;

public abstract class Event {
}
