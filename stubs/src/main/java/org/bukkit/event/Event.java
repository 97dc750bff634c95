// Stand-in of the Paper/Bukkit API, which no registry here serves.
package org.bukkit.event;

/** Something that happened on the server, handed to the listeners that take it. */
public abstract class Event {
}
