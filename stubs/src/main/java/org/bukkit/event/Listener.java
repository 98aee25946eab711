// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.event;

public interface Listener {
}
