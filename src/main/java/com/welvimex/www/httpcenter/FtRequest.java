package com.welvimex.www.httpcenter;

/**
 * A request sent to the payment server: its address and JSON body.
 */
public class FtRequest {
    private final String url;
    private final String body;

    public FtRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "POST " + url + " " + body;
    }
}
