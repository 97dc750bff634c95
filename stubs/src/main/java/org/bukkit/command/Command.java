// Stand-in of the Paper/Bukkit API, which no registry here serves.
package org.bukkit.command;

/** A command known to the server by its name. */
public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
