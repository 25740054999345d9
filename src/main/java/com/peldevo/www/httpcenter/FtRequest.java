package com.peldevo.www.httpcenter;

import java.util.Map;

/**
 * An event request on its way out: its headers and JSON body, and whether a filter stopped it.
 */
public class FtRequest {
    private final Map<String, String> headers;
    private String body;
    private boolean interruptHttp;

    public FtRequest(Map<String, String> headers, String body) {
        this.headers = headers;
        this.body = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isInterruptHttp() {
        return interruptHttp;
    }

    public void setInterruptHttp(boolean interruptHttp) {
        this.interruptHttp = interruptHttp;
    }
}
