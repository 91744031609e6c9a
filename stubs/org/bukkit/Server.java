// Stand-in for the Bukkit server API, which no registry serves here: only what HttpWhitelist calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
	OfflinePlayer getOfflinePlayer(String name);

	PluginManager getPluginManager();
}
