/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria("dummy");

    private final String name;

    private Criteria(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
