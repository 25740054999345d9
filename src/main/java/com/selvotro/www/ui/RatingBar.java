/*
 * An Android RatingBar in small style, whose setSelectedNumber sets the rating it shows.
 */
package com.selvotro.www.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The advertised app's score in stars.
 */
public class RatingBar extends android.widget.RatingBar {
    public RatingBar(Context context, AttributeSet attrs) {
        // The small style comes in through the default style attribute.
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
    }

    public void setSelectedNumber(float number) {
        setRating(number);
    }
}
