// Stand-in of the Paper/Bukkit API, which no registry here serves.
package org.bukkit;

/** A place in a world. The stand-in has no worlds, so a location carries nothing. */
public final class Location {
}
