// Stand-in for the Bukkit server API, which no registry serves here: only what HttpWhitelist calls.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private static final Server SERVER = new LocalServer();

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return SERVER;
	}
}
