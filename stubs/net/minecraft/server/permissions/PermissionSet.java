// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet.
package net.minecraft.server.permissions;

/** The permissions of a command source, as an operator level (0 to 4; admins are 3). */
public record PermissionSet(int level) {
}
