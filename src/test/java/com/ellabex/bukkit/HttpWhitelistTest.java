/*
 * Drives the HttpWhitelist plugin through real sockets. Before each test it writes
 * gateway.properties with a fresh port, writes a players.txt naming Steve and a/b, removes
 * white-list.txt and enables the plugin; after each test it disables the plugin. Requests go out
 * as raw HTTP/1.0 text, and the whole reply is read back as a string. The static send, freePort
 * and assertPortFrees helpers are shared with JHttpServerTest.
 */
package com.ellabex.bukkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpWhitelistTest {
	private static final Path PROPS = Paths.get("plugins", "HttpWhitelist", "gateway.properties");
	private static final Path WHITELIST = Paths.get("white-list.txt");
	/**
	 * %d takes the port; with url-prefix "wl?ign=", a request for /wl?ign=Name asks to whitelist
	 * Name.
	 */
	private static final String GIVEN = "port=%d\ndefault-url=http://127.0.0.1/def\n"
			+ "redirect-url=http://127.0.0.1/ok\nurl-prefix=wl?ign=\n";
	private final HttpWhitelist plugin = new HttpWhitelist();
	private int port;

	@Before
	public void enable() throws IOException {
		// A fresh port per test keeps one test's listener, still letting go of its port, from
		// clashing with the next test.
		port = freePort();
		Files.createDirectories(PROPS.getParent());
		Files.write(PROPS, String.format(GIVEN, port).getBytes());
		Files.write(Paths.get("players.txt"), "Steve\na/b\n".getBytes());
		// Starting without the file lets the assertions see only this test's whitelist writes.
		Files.deleteIfExists(WHITELIST);
		plugin.onEnable();
	}

	@After
	public void disable() {
		plugin.onDisable();
	}

	@Test
	public void enableUsesGivenFileAndWritesDefaultsWhenNone() throws IOException {
		// An existing properties file is left byte for byte; /whitelist does not match the
		// "wl?ign=" prefix, so the request goes to the default URL.
		assertEquals(String.format(GIVEN, port), new String(Files.readAllBytes(PROPS)));
		assertTrue(get("/whitelist?ign=Steve").contains("\r\nLocation: http://127.0.0.1/def\r\n"));
		// Disabling first frees the port, and deleting the file makes the next enable write
		// defaults, including port 4123.
		plugin.onDisable();
		Files.delete(PROPS);
		plugin.onEnable();
		Properties written = new Properties();
		try (InputStream in = Files.newInputStream(PROPS)) {
			written.load(in);
		}
		assertEquals("4123", written.getProperty("port"));
		assertEquals("http://www.yourwebsite.com/", written.getProperty("default-url"));
		assertEquals("http://www.yourwebsite.com/thanks-for-joining", written.getProperty("redirect-url"));
		assertEquals("whitelist?ign=", written.getProperty("url-prefix"));
	}

	@Test
	public void whitelistsPlayerWhoHasPlayedAndRedirects() throws IOException {
		String response = get("/wl?ign=Steve");
		assertTrue(response, response.startsWith("HTTP/1.0 302 Found\r\n"));
		assertTrue(response, response.contains("\r\nLocation: http://127.0.0.1/ok\r\n"));
		assertEquals(Arrays.asList("Steve"), Files.readAllLines(WHITELIST));
	}

	@Test
	public void refusalsGoToDefaultUrlAndPrefixIgnoresCase() throws IOException {
		// The three refusals are an unknown player, a path outside the prefix, and a name holding
		// a slash even though players.txt lists it.
		for (String path : new String[] { "/wl?ign=Alex", "/favicon.ico", "/wl?ign=a/b" }) {
			assertTrue(path, get(path).contains("\r\nLocation: http://127.0.0.1/def\r\n"));
		}
		assertFalse(Files.exists(WHITELIST));
		// Matching "WL" against the "wl" prefix shows that the prefix check ignores case.
		assertTrue(get("/WL?ign=Steve").contains("\r\nLocation: http://127.0.0.1/ok\r\n"));
		assertEquals(Arrays.asList("Steve"), Files.readAllLines(WHITELIST));
	}

	@Test
	public void protocolErrorsAreAnsweredWithTheirStatus() throws IOException {
		// An unsupported method gets 501, a line that does not parse gets 400, and a path without
		// a leading slash also gets 400.
		assertTrue(send(port, "PUT / HTTP/1.0").startsWith("HTTP/1.0 501 Not Implemented\r\n"));
		assertTrue(send(port, "GARBAGE").startsWith("HTTP/1.0 400 Bad Request\r\n"));
		assertTrue(send(port, "GET whitelist HTTP/1.0").startsWith("HTTP/1.0 400 Bad Request\r\n"));
	}

	@Test
	public void sessionCookieIsNewOrKept() throws IOException {
		String fresh = get("/");
		// With no cookie sent, the reply sets a new sessionid of exactly 40 lowercase hex digits.
		assertTrue(fresh, fresh.matches("(?s).*\r\nSet-Cookie: sessionid=[0-9a-f]{40}\r\n.*"));
		// A sessionid found among other cookies is echoed back unchanged.
		String kept = send(port, "GET / HTTP/1.0\r\nCookie: a=b; sessionid=abc");
		assertTrue(kept, kept.contains("\r\nSet-Cookie: sessionid=abc\r\n"));
	}

	@Test
	public void portTakenDisablesPluginWithoutThrowing() throws IOException {
		// An array lets the anonymous subclass record the call from inside its method.
		final boolean[] disabled = { false };
		// This second plugin's onEnable finds the port held by the first plugin and must call
		// onDisable instead of throwing, while the first plugin keeps serving.
		new HttpWhitelist() {
			@Override
			public void onDisable() {
				disabled[0] = true;
			}
		}.onEnable();
		assertTrue(disabled[0]);
		assertTrue(get("/").startsWith("HTTP/1.0 302 Found\r\n"));
	}

	@Test
	public void disableFreesPort() throws Exception {
		plugin.onDisable();
		assertPortFrees(port);
	}

	private String get(String path) throws IOException {
		return send(port, "GET " + path + " HTTP/1.0");
	}

	public static String send(int port, String request) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// The blank line ends the request head, and readAllBytes returns only when the server
			// closes the connection.
			socket.getOutputStream().write((request + "\r\n\r\n").getBytes());
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	/** A listener closed while another thread waits in accept() lets go of its port a moment later. */
	public static void assertPortFrees(int port) throws Exception {
		// Up to 50 tries 20 ms apart, about one second, before the last BindException is rethrown.
		for (int tries = 1;; tries++) {
			try {
				new ServerSocket(port).close();
				return;
			} catch (BindException ex) {
				if (tries == 50) {
					throw ex;
				}
				Thread.sleep(20);
			}
		}
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is released again when the socket closes
		// on return.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
