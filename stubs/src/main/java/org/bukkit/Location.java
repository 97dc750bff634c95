// Stand-in of the Paper/Bukkit API.
package org.bukkit;

/** The stand-in has no worlds, so a location carries nothing. */
public final class Location {
}
