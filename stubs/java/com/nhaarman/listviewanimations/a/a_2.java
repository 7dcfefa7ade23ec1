// Stand-in for the list-animation library's swipe decorator (shortened name): on a row whose holder has two layers (a.a.h), a sideways swipe shorter than half the row's width opens them, to the left (the front layer slides left by the back layer's width and the back layer comes in from the right edge), or closes them, to the right; a swipe past half the row's width slides the row out and reports it dismissed. Rows without layers (the top buttons, headers) and rows whose layers are animating are left alone.
package com.nhaarman.listviewanimations.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.a.a.h;

public class a_2 implements View.OnTouchListener {
    private static final long DURATION_MS = 200;

    private final BaseAdapter adapter;
    private final b callback;
    private AbsListView list;
    private View row;
    private int position;
    private float downX;
    private float downY;
    private boolean swiping;

    public a_2(BaseAdapter adapter, b callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    public void a(AbsListView listView) {
        list = listView;
        listView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                row = null;
                position = list.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != AbsListView.INVALID_POSITION) {
                    View child = list.getChildAt(position - list.getFirstVisiblePosition());
                    // a row whose layers are animating, or a row without layers (a header), is left alone
                    if (child != null && !(child.getTag() instanceof h && (((h) child.getTag()).q || ((h) child.getTag()).a() == null))) {
                        row = child;
                        downX = event.getX();
                        downY = event.getY();
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (row == null) {
                    return false;
                }
                float dx = event.getX() - downX;
                if (!swiping && Math.abs(dx) > ViewConfiguration.get(list.getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    list.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    list.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    row.setTranslationX(dx);
                    row.setAlpha(Math.max(0f, 1f - Math.abs(dx) / Math.max(1, row.getWidth())));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    row = null;
                    return false;
                }
                swiping = false;
                finishSwipe(event.getActionMasked() == MotionEvent.ACTION_CANCEL, event.getX() - downX);
                row = null;
                return true;
            default:
                return false;
        }
    }

    private void finishSwipe(boolean cancelled, float dx) {
        final View swiped = row;
        final int swipedPosition = position;
        if (cancelled || Math.abs(dx) <= swiped.getWidth() / 2f) {
            swiped.animate().translationX(0f).alpha(1f).setDuration(DURATION_MS).setListener(null);
            if (!cancelled && swiped.getTag() instanceof h) {
                slideLayers((h) swiped.getTag(), dx < 0);
            }
            return;
        }
        swiped.animate().translationX(dx > 0 ? swiped.getWidth() : -swiped.getWidth()).alpha(0f)
                .setDuration(DURATION_MS).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        swiped.animate().setListener(null);
                        swiped.setTranslationX(0f);
                        swiped.setAlpha(1f);
                        callback.a(new int[]{swipedPosition});
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /** Opened, the front layer sits left by the back layer's width and the back layer ends at the front's right edge; closed, the front sits at 0 and the back just off its right edge. q is set while they move. */
    private static void slideLayers(final h layers, boolean open) {
        View front = layers.a();
        View back = layers.b();
        if (open) {
            back.setVisibility(View.VISIBLE);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(front, View.X, open ? -back.getWidth() : 0),
                ObjectAnimator.ofFloat(back, View.X, open ? front.getWidth() - back.getWidth() : front.getWidth()));
        set.setDuration(DURATION_MS);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                layers.q = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layers.q = false;
            }
        });
        set.start();
    }
}
