/*
 * Runs a small HTTP gateway inside the plugin that adds players to the whitelist by name. onEnable
 * loads or creates gateway.properties, reads the port and three URL settings, and starts a
 * JHttpServer whose module answers each request with a redirect. A path starting with the
 * configured prefix has its remainder treated as a player name. A player who has played before is
 * whitelisted and sent to the redirect URL; every other request goes to the default URL. onDisable
 * shuts the server down.
 */
package com.ellabex.bukkit;

import com.ellabex.util.Properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.talderix.api.JHttpError;
import org.talderix.api.JHttpModule;
import org.talderix.api.JHttpRequest;
import org.talderix.api.JHttpResponse;
import org.talderix.server.JHttpServer;

public class HttpWhitelist extends JavaPlugin {
	private JHttpServer webserver;

	@Override
	public void onDisable() {
		if (webserver != null) {
			webserver.shutdown();
		}
	}

	@Override
	public void onEnable() {
		try {
			final File pluginDir = new File("plugins", "HttpWhitelist");
			if (!pluginDir.isDirectory()) {
				pluginDir.mkdirs();
			}
			Properties props = new Properties();
			File propsFile = new File(pluginDir, "gateway.properties");
			if (propsFile.exists()) {
				try (FileInputStream in = new FileInputStream(propsFile)) {
					props.load(in);
				}
			}
			// Each setProperty call returns the value loaded from the file, or stores and returns
			// the default, so a missing key falls back to, for example, port 4123.
			int port = Integer.parseInt(props.setProperty("port", "4123"));
			final String defUrl = props.setProperty("default-url",
					"http://www.yourwebsite.com/");
			final String url = props.setProperty("redirect-url",
					"http://www.yourwebsite.com/thanks-for-joining");
			final String prefix = props.setProperty("url-prefix",
					"whitelist?ign=");
			// The file is written only when it did not exist, so an existing file is never
			// rewritten.
			if (!propsFile.exists()) {
				try (FileOutputStream out = new FileOutputStream(propsFile)) {
					props.store(out, "HttpWhitelist Gateway properties");
				}
			}

			try {
				webserver = JHttpServer.create(new JHttpModule() {
					@Override
					public JHttpResponse onRequest(JHttpRequest request)
							throws JHttpError {
						// The path is lowercased only for this check, so the prefix must be
						// lowercase to match; the player name keeps its case.
						if (!request.getPath().toLowerCase()
								.startsWith("/" + prefix)) {
							return JHttpResponse.create(request).redirect(
									defUrl);
						}
						// For "/whitelist?ign=Steve" this leaves "Steve" as the arguments.
						request.setRealPath("/" + prefix);
						// A slash in the remainder means it is not a bare name, so no lookup is
						// done.
						if (request.getArguments().contains("/")) {
							return JHttpResponse.create(request).redirect(
									defUrl);
						}
						OfflinePlayer player = getServer().getOfflinePlayer(
								request.getArguments());
						if (player.hasPlayedBefore()) {
							player.setWhitelisted(true);
							return JHttpResponse.create(request).redirect(url);
						} else {
							return JHttpResponse.create(request).redirect(
									defUrl);
						}
					}
				}).listen(port);
			} catch (IOException ex) {
				// Reached when listen cannot bind the port; the plugin disables itself.
				System.err
						.println("[HttpWhitelist] Could not start webserver on port "
								+ port + ":");
				ex.printStackTrace();
				getServer().getPluginManager().disablePlugin(this);
			}
		} catch (Exception ex) {
			System.err.println("[HttpWhitelist] Could not enable plugin:");
			ex.printStackTrace();
			getServer().getPluginManager().disablePlugin(this);
		}
	}

	public String getProperty(Properties props, String name, String defValue) {
		String output = props.getProperty(name, defValue);
		props.setProperty(name, output);
		return output;
	}

	public static void main(String[] args) {
		new HttpWhitelist().onEnable();
	}
}
