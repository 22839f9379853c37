package com.quasarix.zjz.util.network.http;

/**
 * A server call that got no reply, or a reply with an HTTP error status (0 when no status came).
 */
public class HttpException extends Exception {
    private final int status;

    public HttpException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
