/*
 * Parses the header lines of an HTTP request into method, path and a header map keyed by
 * lowercased name. Handlers can then split the path into a fixed route and trailing arguments with
 * setRealPath, and read the session cookie.
 */
package org.talderix.api;

import java.util.HashMap;

public class JHttpRequest {
    public enum HTTPMethod {
        GET, POST, HEAD
    }

    private HashMap<String, String> headers = new HashMap<String, String>();
    private HTTPMethod method;
    private String path, args, IP;

    private JHttpRequest() {
    }

    public static JHttpRequest parse(String[] lines, String IP)
            throws JHttpError {
        JHttpRequest output = new JHttpRequest();
        output.IP = IP;

        // Lines[0] is the request line, for example "GET /a HTTP/1.0"; without a space it has no
        // method or path.
        if (lines.length < 1 || !lines[0].contains(" ")) {
            throw new JHttpError(400, "Bad Request");
        }

        int firstSpace = lines[0].indexOf(" ");
        int lastSpace = lines[0].lastIndexOf(" ");

        // With a single space, as in "GET /a", the path runs to the end of the line.
        if (lastSpace == -1 || lastSpace == firstSpace) {
            lastSpace = lines[0].length();
        }

        try {
            // Only GET, POST and HEAD parse; any other method name yields 501.
            output.method = HTTPMethod.valueOf(lines[0].substring(0, firstSpace));
        } catch (IllegalArgumentException ex) {
            throw new JHttpError(501, "Not Implemented");
        }
        if (output.method == null) {
            throw new JHttpError(501, "Not Implemented");
        }

        // Only "%20" is decoded; other percent escapes stay as sent.
        output.path = lines[0].substring(firstSpace + 1, lastSpace).replace(
                "%20", " ");

        if (output.path.isEmpty()) {
            throw new JHttpError(400, "Bad Request");
        }
        if (!output.path.startsWith("/")) {
            throw new JHttpError(400, "Bad Request");
        }

        // The request line is also scanned, so one containing a colon adds an entry. A repeated
        // header keeps its last value.
        for (String line : lines) {
            if (!line.contains(":")) {
                continue;
            }

            String key = line.substring(0, line.indexOf(":"));
            // The value starts after the first ": ", which drops the single space after the colon.
            String value = line.substring(line.indexOf(": ") + 2);
            output.headers.put(key.toLowerCase(), value);
        }

        return output;
    }

    public HTTPMethod getMethod() {
        return method;
    }

    public String getHeader(String key) {
        return headers.get(key.toLowerCase());
    }

    public String getPath() {
        return path;
    }

    public String getDomain() {
        // "host:4123" becomes "host"; cutting at the last colon keeps earlier colons. A request
        // with no Host header gives a NullPointerException here.
        return getHeader("Host").contains(":") ? getHeader("Host").substring(0, getHeader("Host").lastIndexOf(":")) : getHeader("Host");
    }

    public String getArguments() {
        return args;
    }

    /**
     * Precondition: the path is at least as long as real. Its tail becomes the arguments and the
     * path is cut to real's length.
     */
    public JHttpRequest setRealPath(String real) {
        this.args = this.path.substring(real.length());
        this.path = this.path.substring(0, real.length());
        return this;
    }

    public String getSessionID() {
        String header = getHeader("Cookie");
        // The quick check is case-sensitive, but the loop below matches the cookie name ignoring
        // case.
        if (header == null || header.trim().isEmpty() || !header.contains("sessionid=")) {
            return null;
        }
        String[] cookies = header.split(";");
        for (String cookie : cookies) {
            if (!cookie.contains("=")) {
                continue;
            }
            String name = cookie.trim().substring(0, cookie.trim().indexOf("="));
            String value = cookie.trim().substring(cookie.trim().indexOf("=") + 1);
            if (name.equalsIgnoreCase("sessionid")) {
                return value;
            }
        }
        return null;
    }

    public String getIP() {
        return this.IP;
    }
}
