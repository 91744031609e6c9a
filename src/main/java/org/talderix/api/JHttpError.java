/*
 * A checked exception that carries an HTTP status code and its description, and joins them as its
 * message, so (501, "Not Implemented") reads "501 Not Implemented".
 */
package org.talderix.api;

public class JHttpError extends Exception {
    private static final long serialVersionUID = 1L;
    private int code;
    private String desc;

    public JHttpError(int code, String desc) {
        super(code + " " + desc);
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
