// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
    boolean isPermissionSet(String name);
}
