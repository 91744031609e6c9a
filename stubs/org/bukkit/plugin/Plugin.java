// Stand-in for the Bukkit server API, which no registry serves here: only what HttpWhitelist calls.
package org.bukkit.plugin;

public interface Plugin {
	void onDisable();
}
