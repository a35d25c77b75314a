/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;
    private float viewRange = 1.0f;

    protected Display(EntityType type) {
        super(type);
    }

    public Billboard getBillboard() { return billboard; }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }

    public float getViewRange() { return viewRange; }

    public void setViewRange(float range) { this.viewRange = range; }
}
