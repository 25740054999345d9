package com.welvimex.www.httpcenter;

/**
 * The payment server's answer: its HTTP code and body.
 */
public class FtResponse {
    private final int code;
    private final String body;

    public FtResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return code + " " + body;
    }
}
