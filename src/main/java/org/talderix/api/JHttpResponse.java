package org.talderix.api;

import com.ellabex.util.Encryption;

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Builds an HTTP/1.0 response with a status, headers, a session cookie and a body, and serializes
 * it with render. It starts as 200 OK with "Connection: close", and redirect switches it to 302
 * with a Location header.
 */
public class JHttpResponse {
    private HashMap<String, String> headers = new HashMap<String, String>();
    private String statusDesc, sessionID, content;
    private int statusCode;

    public JHttpResponse(JHttpRequest request) {
        this.setHeader("Connection", "close").setHeader("Server", "JHttp");
        this.setStatus(200, "OK");
        this.setContent("");
        if (request != null) {
            // The request's sessionid cookie is reused; otherwise a new ID is derived from a
            // random long through Encryption.SHA1 and bytesToHex.
            this.sessionID = request.getSessionID() == null ? Encryption.bytesToHex(Encryption.SHA1(Long.toString(new SecureRandom().nextLong()))) : request.getSessionID();
        }
    }

    public static JHttpResponse create(JHttpRequest request) {
        return new JHttpResponse(request);
    }

    public static JHttpResponse create(JHttpError ex) {
        // A null request means error responses carry no Set-Cookie.
        return new JHttpResponse(null).setStatus(ex.getCode(), ex.getDesc());
    }

    private JHttpResponse setStatus(int statusCode, String statusDesc) {
        this.statusCode = statusCode;
        this.statusDesc = statusDesc;
        return this;
    }

    private JHttpResponse setHeader(String name, String value) {
        // Removing a name that differs only in case keeps one entry per header name.
        for (String s : headers.keySet()) {
            if (s != null && name.equalsIgnoreCase(s)) {
                headers.remove(s);
                break;
            }
        }
        headers.put(name, value);
        return this;
    }

    public JHttpResponse setContentType(String mime) {
        // This put skips setHeader's case-insensitive replacement.
        headers.put("Content-Type", mime);
        return this;
    }

    public JHttpResponse setContent(String content) {
        this.content = content;
        return this;
    }

    public JHttpResponse setContent(byte[] content) {
        // The bytes are decoded with the platform default charset.
        this.content = new String(content);
        return this;
    }

    public byte[] render() {
        StringBuffer sb = new StringBuffer();
        // Header order follows HashMap iteration, not insertion order. No Content-Length is sent,
        // so the client reads the body until the connection closes.
        sb.append("HTTP/1.0 " + this.statusCode + " " + this.statusDesc + "\r\n");
        for (String name : headers.keySet()) {
            sb.append(name + ": " + headers.get(name) + "\r\n");
        }
        if (this.sessionID != null) {
            sb.append("Set-Cookie: sessionid=" + this.sessionID + "\r\n");
        }
        // The blank line ends the headers; the content follows directly.
        sb.append("\r\n");
        return (sb.toString() + content).getBytes();
    }

    public JHttpResponse redirect(String url) {
        setHeader("Location", url);
        setStatus(302, "Found");
        return this;
    }
}
