/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.permissions;

/** One effective permission of a player: node, value and the attachment that set it (may be null). */
public class PermissionAttachmentInfo {
    private final String permission;
    private final PermissionAttachment attachment;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, PermissionAttachment attachment, boolean value) {
        this.permission = permission;
        this.attachment = attachment;
        this.value = value;
    }

    public String getPermission() { return permission; }

    public PermissionAttachment getAttachment() { return attachment; }

    public boolean getValue() { return value; }
}
