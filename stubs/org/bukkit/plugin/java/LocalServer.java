// Stand-in for the Bukkit server API, which no registry serves here: a plain server on files in the
// working directory. Players who have played before are the names in players.txt, one a line (no
// file: nobody has); whitelisting a player adds the name to white-list.txt, once.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

class LocalServer implements Server, PluginManager {
	private static final Path PLAYERS = Paths.get("players.txt");
	private static final Path WHITELIST = Paths.get("white-list.txt");

	@Override
	public OfflinePlayer getOfflinePlayer(final String name) {
		return new OfflinePlayer() {
			@Override
			public boolean hasPlayedBefore() {
				return lines(PLAYERS).contains(name);
			}

			@Override
			public void setWhitelisted(boolean value) {
				if (value) {
					whitelist(name);
				}
			}
		};
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public void disablePlugin(Plugin plugin) {
		System.out.println("[" + plugin.getClass().getSimpleName() + "] Disabling plugin");
		plugin.onDisable();
	}

	private static List<String> lines(Path file) {
		try {
			return Files.exists(file) ? Files.readAllLines(file) : Collections.<String>emptyList();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private static synchronized void whitelist(String name) {
		try {
			if (!lines(WHITELIST).contains(name)) {
				Files.write(WHITELIST, (name + System.lineSeparator()).getBytes(), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
