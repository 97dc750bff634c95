// Stand-in of the Paper/Bukkit API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/** An online player. What the player receives is printed under the player's name. */
public class Player extends OfflinePlayer implements CommandSender {
    public Player(UUID id, String name) {
        super(id, name);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print(getName(), message);
    }

    /** Every permission defaults to operators, as plugin.yml's and the server's defaults do here. */
    @Override
    public boolean hasPermission(String permission) {
        return isOp();
    }

    public Location getLocation() {
        return new Location();
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Bukkit.getServer().print(getName(), "title: " + title + " | " + subtitle);
    }

    public void resetTitle() {
        Bukkit.getServer().print(getName(), "title reset");
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print(getName(), "sound: " + sound.getKey().key() + " " + volume + " " + pitch);
    }
}
