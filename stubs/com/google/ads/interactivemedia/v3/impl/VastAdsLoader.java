/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3), which no reachable registry
 * serves: only the members the ad SDK calls. See impl/VastAdsLoader and the README.
 */
package com.google.ads.interactivemedia.v3.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.impl.data.c;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the VAST markup of a request (only the first linear ad: its media file, duration, skip
 * offset, click-through and the size of its companion) and hands over an AdsManager that plays it,
 * or reports an error for markup it can't use. Listeners are called on the main thread.
 */
public class VastAdsLoader implements AdsLoader {
    private final Context context;
    private final AdDisplayContainer container;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();

    public VastAdsLoader(Context context, AdDisplayContainer container) {
        this.context = context;
        this.container = container;
    }

    @Override
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    @Override
    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    @Override
    public void requestAds(AdsRequest request) {
        final c ad;
        try {
            // Only the markup already held in the request is parsed and no ad tag URL is fetched,
            // unlike the IMA SDK, which loads the tag from the ad server when the request carries
            // a URL.
            ad = parse(request.getAdsResponse());
        } catch (Exception e) {
            final AdError error = new AdError("VAST markup not usable: " + e.getMessage());
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                        listener.onAdError(VastAdsManager.errorEvent(error));
                    }
                }
            });
            return;
        }
        final AdsManager manager = new VastAdsManager(context, container, ad);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (AdsLoadedListener listener : new ArrayList<>(loadedListeners)) {
                    listener.onAdsManagerLoaded(new AdsManagerLoadedEvent() {
                        @Override
                        public AdsManager getAdsManager() {
                            return manager;
                        }
                    });
                }
            }
        });
    }

    @Override
    public void release() {
        errorListeners.clear();
        loadedListeners.clear();
    }

    static c parse(String vast) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(vast)));
        // Only the first Linear element in the document is read and Wrapper ads are not followed,
        // unlike the IMA SDK, which resolves wrapper chains and can play several ads from one
        // response.
        Element linear = first(document.getDocumentElement(), "Linear");
        if (linear == null) {
            throw new IllegalArgumentException("no linear ad");
        }
        String media = text(first(linear, "MediaFile"));
        if (media.isEmpty()) {
            throw new IllegalArgumentException("no media file");
        }
        String skip = linear.getAttribute("skipoffset");
        Element companion = first(document.getDocumentElement(), "Companion");
        return new c(media, (long) (seconds(text(first(linear, "Duration"))) * 1000), skip.isEmpty() ? -1 : seconds(skip),
                text(first(linear, "ClickThrough")), companion == null ? 0 : Integer.parseInt(companion.getAttribute("width")),
                companion == null ? 0 : Integer.parseInt(companion.getAttribute("height")));
    }

    private static Element first(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element element) {
        return element == null ? "" : element.getTextContent().trim();
    }

    /**
     * "HH:MM:SS" or "HH:MM:SS.mmm" in seconds.
     */
    private static double seconds(String time) {
        String[] parts = time.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("bad time: " + time);
        }
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
    }
}
