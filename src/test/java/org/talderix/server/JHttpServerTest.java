/*
 * Starts a server on a free port with a module that answers every request with the plain-text body
 * "hello". It then checks the status line, the content type and the body over a raw socket, and
 * confirms that shutdown releases the port.
 */
package org.talderix.server;

import static org.junit.Assert.assertTrue;

import com.ellabex.bukkit.HttpWhitelistTest;

import org.junit.Test;
import org.talderix.api.JHttpModule;
import org.talderix.api.JHttpRequest;
import org.talderix.api.JHttpResponse;

public class JHttpServerTest {
    @Test
    public void servesModuleAndShutdownFreesPort() throws Exception {
        int port = HttpWhitelistTest.freePort();
        JHttpServer server = JHttpServer.create(port, new JHttpModule() {
            @Override
            public JHttpResponse onRequest(JHttpRequest request) {
                return JHttpResponse.create(request).setContentType("text/plain").setContent("hello");
            }
        }).start();
        String response = HttpWhitelistTest.send(port, "GET / HTTP/1.0");
        assertTrue(response, response.startsWith("HTTP/1.0 200 OK\r\n"));
        assertTrue(response, response.contains("\r\nContent-Type: text/plain\r\n"));
        // The body follows the blank line that ends the headers, with nothing after it.
        assertTrue(response, response.endsWith("\r\n\r\nhello"));
        server.shutdown();
        HttpWhitelistTest.assertPortFrees(port);
    }
}
