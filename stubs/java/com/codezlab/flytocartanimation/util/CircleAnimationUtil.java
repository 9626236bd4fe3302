/*
 * Stand-in for the fly-to-cart animation library (com.codezlab.flytocartanimation), which is not
 * served here: a small working version of the calls the app makes. A picture of the target view
 * flies, shrinking, from where that view is to the destination view, over the activity's content.
 */
package com.codezlab.flytocartanimation.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CircleAnimationUtil {
    private Activity activity;
    private View targetView;
    private View destView;
    private int moveDuration = 1000;
    private Animator.AnimatorListener listener;

    public CircleAnimationUtil attachActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public CircleAnimationUtil setTargetView(View view) {
        this.targetView = view;
        return this;
    }

    public CircleAnimationUtil setMoveDuration(int duration) {
        this.moveDuration = duration;
        return this;
    }

    public CircleAnimationUtil setDestView(View view) {
        this.destView = view;
        return this;
    }

    public CircleAnimationUtil setAnimationListener(Animator.AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    public void startAnimation() {
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int w = targetView.getWidth(), h = targetView.getHeight();
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        targetView.draw(new Canvas(bm));
        final ImageView copy = new ImageView(activity);
        copy.setImageBitmap(bm);
        int[] base = new int[2], from = new int[2], to = new int[2];
        content.getLocationInWindow(base);
        targetView.getLocationInWindow(from);
        destView.getLocationInWindow(to);
        content.addView(copy, new FrameLayout.LayoutParams(w, h));
        float x = from[0] - base[0], y = from[1] - base[1];
        copy.setTranslationX(x);
        copy.setTranslationY(y);
        // Move the copy's centre onto the destination's centre while shrinking it to the destination's size.
        float scale = Math.max(0.1f, Math.min((float) destView.getWidth() / w, (float) destView.getHeight() / h));
        float dx = to[0] + destView.getWidth() / 2f - (from[0] + w / 2f);
        float dy = to[1] + destView.getHeight() / 2f - (from[1] + h / 2f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(copy, "translationX", x, x + dx),
                ObjectAnimator.ofFloat(copy, "translationY", y, y + dy),
                ObjectAnimator.ofFloat(copy, "scaleX", 1f, scale),
                ObjectAnimator.ofFloat(copy, "scaleY", 1f, scale));
        set.setDuration(moveDuration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                content.removeView(copy);
            }
        });
        if (listener != null)
            set.addListener(listener);
        set.start();
    }
}
