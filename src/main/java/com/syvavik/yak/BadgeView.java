/*
 * Builds a hidden red oval TextView and attaches it over a target view's top right corner,
 * changing the target's parent in the constructor; show and hide just switch between VISIBLE and
 * GONE.
 */
package com.syvavik.yak;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count shown over the top right corner of a target view. The target is wrapped in a
 * FrameLayout that also holds the badge, unless its parent already is one.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        // The minimum width keeps a one-digit count from shrinking the oval to a narrow shape.
        setMinWidth(40);
        setVisibility(View.GONE);

        // The target must already have a parent, otherwise this is null and indexOfChild fails
        // below.
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout frame;
        if (parent instanceof FrameLayout) {
            frame = (FrameLayout) parent;
        } else {
            frame = new FrameLayout(context);
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            // Removed before being added to the frame, since a view can have only one parent; the
            // frame then takes the target's old index and layout params.
            parent.removeView(target);
            frame.addView(target);
            parent.addView(frame, index, params);
        }
        // Added after the target, so it is drawn on top of it.
        frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
