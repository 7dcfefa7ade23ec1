// Stand-in for the list-animation library's appearance animation (shortened name): a row fades in while rising into place.
package com.nhaarman.listviewanimations.a.a;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class b {
    private static final long DURATION_MS = 300;

    public Animator a(View row) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(row, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(row, "translationY", row.getResources().getDisplayMetrics().density * 40f, 0f));
        set.setDuration(DURATION_MS);
        return set;
    }
}
