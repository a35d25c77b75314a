/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** Legacy Bukkit boss bar, made by Bukkit.createBossBar(title, color, style): state only. */
public class BossBar {
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public BarColor getColor() { return color; }

    public void setColor(BarColor color) { this.color = color; }

    public BarStyle getStyle() { return style; }

    public void setStyle(BarStyle style) { this.style = style; }

    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public void addPlayer(Player player) {
        // A null player is ignored here, whereas the server's boss bar rejects a null player with
        // IllegalArgumentException; this stub only keeps the list and shows nothing to anyone.
        if (player != null && !players.contains(player)) players.add(player);
    }

    public void removePlayer(Player player) { players.remove(player); }

    public void removeAll() { players.clear(); }

    public List<Player> getPlayers() { return new ArrayList<>(players); }
}
