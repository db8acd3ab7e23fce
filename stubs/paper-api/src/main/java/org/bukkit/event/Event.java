// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.event;

public abstract class Event {
}
