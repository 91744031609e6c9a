// Stand-in for the Bukkit server API, which no registry serves here: only what HttpWhitelist calls.
package org.bukkit;

public interface OfflinePlayer {
	boolean hasPlayedBefore();

	void setWhitelisted(boolean value);
}
