/*
 * Holds an ad video's URL, fixed when constructed; empty means no video.
 */
package com.selvotro.www.models;

public class FTAdVideo {
    private final String url;

    public FTAdVideo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
