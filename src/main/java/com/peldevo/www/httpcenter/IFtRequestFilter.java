package com.peldevo.www.httpcenter;

/**
 * Sees a request before it is sent and may change or stop it.
 */
public interface IFtRequestFilter {
    FtRequest dealWithRequest(FtRequest request);
}
