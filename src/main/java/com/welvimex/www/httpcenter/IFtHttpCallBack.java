package com.welvimex.www.httpcenter;

/**
 * code is the HTTP status, or -101 when the request failed on the client (no connection).
 * Called on the main thread.
 */
public interface IFtHttpCallBack {
    void onResponse(int code, FtRequest request, FtResponse response, String responseString);
}
