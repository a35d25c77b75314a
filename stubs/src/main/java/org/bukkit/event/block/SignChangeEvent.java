/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {

    private final Player player;
    private final List<Component> lines;

    public SignChangeEvent(Block block, Player player, List<Component> lines) {
        super(block);
        this.player = player;
        // Copied and padded to four lines here, while Paper's event keeps the given list as it is.
        this.lines = new ArrayList<>(lines);
        while (this.lines.size() < 4) this.lines.add(Component.empty());
    }

    public Player getPlayer() {
        return player;
    }

    public List<Component> lines() {
        return lines;
    }

    public Component line(int index) {
        return lines.get(index);
    }

    public void line(int index, Component line) {
        lines.set(index, line == null ? Component.empty() : line);
    }
}
