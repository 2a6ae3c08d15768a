/*
 * Carries a failed fetch's numeric code and a detail text beside the usual message;
 * ServiceFetcherImpl raises it both for server errors and for its own client-side checks.
 */
package mp.lib;

import java.io.IOException;

/**
 * A failed service fetch: the server's error code, or a negative code of the client's own.
 */
public class FetchException extends IOException {
    private final int code;
    private final String detail;

    public FetchException(int code, String message, String detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
