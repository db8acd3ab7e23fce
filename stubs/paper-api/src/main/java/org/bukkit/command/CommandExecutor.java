// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
