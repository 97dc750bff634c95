// Stand-in of the Paper/Bukkit API.
package org.bukkit;

import java.util.UUID;

/** A player known to the server, online or not. Operator status lives in the server's operator list. */
public class OfflinePlayer {
    private final UUID id;
    private final String name;

    public OfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() {
        return id;
    }

    /** Null when the server has never seen this player's name. */
    public String getName() {
        return name;
    }

    public boolean isOp() {
        return Bukkit.getServer().operatorIds().contains(id);
    }

    public void setOp(boolean value) {
        if (value) {
            Bukkit.getServer().operatorIds().add(id);
        } else {
            Bukkit.getServer().operatorIds().remove(id);
        }
    }
}
