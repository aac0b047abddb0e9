package com.jalnevo.api;

/**
 * A failed call to the web API: the HTTP status (0 when no answer came) and the error code of
 * the answer's body, if it had one.
 */
public class ThetaApiException extends Exception {
    private final int status;
    private final String code;

    public ThetaApiException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.status = 0;
        this.code = null;
    }

    public ThetaApiException(int status) {
        this(status, null);
    }

    public ThetaApiException(int status, String code) {
        super("HTTP " + status + (code != null ? " " + code : ""));
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
