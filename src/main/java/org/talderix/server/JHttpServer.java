package org.talderix.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.talderix.api.JHttpError;
import org.talderix.api.JHttpModule;
import org.talderix.api.JHttpRequest;
import org.talderix.api.JHttpResponse;

/**
 * Serves HTTP on a ServerSocket: one thread accepts connections, and each client gets its own
 * thread. That thread reads header lines up to the first blank line, parses them with
 * JHttpRequest.parse, and writes the module's rendered response. A JHttpError from parsing or the
 * handler is rendered as its status instead. shutdown stops the accept loop by clearing running
 * and closing the socket.
 */
public class JHttpServer implements Runnable {
    private ServerSocket listener;
    private JHttpModule handler;
    private boolean running;

    public JHttpServer(int port, JHttpModule module) throws IOException {
        // Binds the port at construction; create(module) instead leaves binding to listen.
        listener = new ServerSocket(port);
        handler = module;
    }

    public JHttpServer(JHttpModule module) {
        this.handler = module;
    }

    public static JHttpServer create(int port, JHttpModule module)
            throws IOException {
        return new JHttpServer(port, module);
    }

    public static JHttpServer create(JHttpModule module) {
        return new JHttpServer(module);
    }

    public JHttpServer start() {
        new Thread(this).start();
        return this;
    }

    public JHttpServer listen(int port) throws IOException {
        // Binds the port, then starts the accept loop on a new thread, so the call returns at
        // once.
        listener = new ServerSocket(port);
        new Thread(this).start();
        return this;
    }

    @Override
    public void run() {
        // Set here, so shutdown only has an effect once the loop has started.
        running = true;
        while (running) {
            try {
                // Blocks until a client connects; closing the listener in shutdown makes it throw
                // an IOException, which the catch below swallows.
                final Socket client = listener.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(client
                                            .getInputStream()));
                            OutputStream os = client.getOutputStream();

                            HashMap<Integer, String> lines = new HashMap<Integer, String>();
                            String buffer;
                            int c = 0;
                            // Stops at the blank line ending the headers or at end of stream; a
                            // request body is never read.
                            while ((buffer = br.readLine()) != null
                                    && !buffer.isEmpty()) {
                                lines.put(c++, buffer);
                            }

                            // The index-keyed map is copied into an array in arrival order for
                            // parse.
                            String[] parsable = new String[c];
                            for (int i = 0; i < parsable.length; i++) {
                                parsable[i] = lines.get(i);
                            }

                            try {
                                JHttpRequest request = JHttpRequest.parse(
                                        parsable, client.getInetAddress()
                                                .getHostAddress());
                                os.write(handler.onRequest(request).render());
                            } catch (JHttpError ex) {
                                // Errors from the parser or the handler become a status-only
                                // response, for example 400 Bad Request.
                                os.write(JHttpResponse.create(ex).render());
                            }

                            os.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Closing in finally releases the socket even when reading or
                                // writing fails.
                                client.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }).start();
            } catch (IOException e) {
            }
        }
    }

    public void shutdown() {
        running = false;
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException e) {
            }
            // Setting listener to null lets onDisable call shutdown again without closing twice.
            listener = null;
        }
        if (handler != null) {
            handler = null;
        }
    }
}
