// Stand-in for EasyAndroidAnimations' ShakeAnimation (not served): shakes a view sideways with an
// ObjectAnimator on its translationX, 10 dp each way, then puts it back.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class ShakeAnimation {

    private final View view;
    private int numOfShakes = 2;
    private long duration = 300;

    public ShakeAnimation(View view) {
        this.view = view;
    }

    public ShakeAnimation setNumOfShakes(int numOfShakes) {
        this.numOfShakes = numOfShakes;
        return this;
    }

    /** Duration of one shake (one swing left and right) in milliseconds. */
    public ShakeAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void animate() {
        float distance = 10 * view.getResources().getDisplayMetrics().density;
        // 0, -d, d, -d, d, ..., 0: one left and one right swing per shake.
        float[] values = new float[numOfShakes * 2 + 2];
        for (int i = 1; i <= numOfShakes * 2; i++) {
            values[i] = (i % 2 == 1 ? -distance : distance);
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, values);
        animator.setDuration(duration * numOfShakes);
        animator.start();
    }
}
