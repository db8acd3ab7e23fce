// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    void kick(Component message);
    void playSound(Entity entity, Sound sound, float volume, float pitch);
}
