// Stand-in for the Slidr library, which no registry serves here: a swipe to the right that starts
// at the screen's left edge slides the activity's content away and closes it, unless locked.
package com.r0adkll.slidr;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.r0adkll.slidr.model.SlidrInterface;

public final class Slidr {

    /** Share of the width from the left where a swipe may start. */
    private static final float EDGE = 0.18f;
    /** Share of the width a swipe must cover to close the activity. */
    private static final float DISTANCE = 0.25f;

    public static SlidrInterface attach(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        Panel panel = new Panel(activity);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            panel.addView(child);
        }
        content.addView(panel);
        return panel;
    }

    private static class Panel extends FrameLayout implements SlidrInterface {
        private final Activity activity;
        private final int touchSlop;
        private boolean locked;
        private boolean tracking;
        private float downX;
        private float downY;

        Panel(Activity activity) {
            super(activity);
            this.activity = activity;
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        @Override
        public void lock() {
            locked = true;
        }

        @Override
        public void unlock() {
            locked = false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    // Swipes may start only in the left 18% of the width here, while Slidr's
                    // default configuration accepts a swipe starting anywhere.
                    tracking = !locked && downX < getWidth() * EDGE;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX;
                    return tracking && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            float dx = Math.max(0, ev.getX() - downX);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    slide(dx);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dx > getWidth() * DISTANCE) {
                        activity.finish();
                    } else {
                        // The content snaps back at once and the fling's speed is never counted,
                        // whereas Slidr settles or dismisses the panel with an animation and a
                        // velocity threshold.
                        slide(0);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    slide(0);
                    return true;
                default:
                    return tracking;
            }
        }

        private void slide(float x) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setTranslationX(x);
            }
        }
    }
}
