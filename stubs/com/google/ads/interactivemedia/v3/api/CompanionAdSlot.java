/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3), which no reachable registry
 * serves: only the members the ad SDK calls. See impl/VastAdsLoader and the README.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A place for the ad's companion of the same size. The stand-in shows a plain labelled panel in
 * it, since it renders no ad creative.
 */
public class CompanionAdSlot {
    public interface ClickListener {
        void onCompanionAdClick();
    }

    private ViewGroup container;
    private int width;
    private int height;
    private boolean filled;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean fits(int width, int height) {
        return container != null && this.width == width && this.height == height;
    }

    public void fill(String label) {
        TextView panel = new TextView(container.getContext());
        panel.setText(label);
        panel.setBackgroundColor(0xFFFFF8E1);
        panel.setTextColor(0xFF212121);
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (ClickListener listener : clickListeners) {
                    listener.onCompanionAdClick();
                }
            }
        });
        container.removeAllViews();
        container.addView(panel, new FrameLayout.LayoutParams(width, height, android.view.Gravity.CENTER));
        filled = true;
    }
}
