// Stand-in for the list-animation library's swipe-to-dismiss decorator (shortened name): a row swiped sideways past half its width slides out and is reported dismissed.
package com.nhaarman.listviewanimations.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
                finishSwipe(event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getX() - downX) > row.getWidth() / 2f, event.getX() > downX);
                row = null;
                return true;
            default:
                return false;
        }
    }

    private void finishSwipe(boolean dismiss, boolean toRight) {
        final View swiped = row;
        final int swipedPosition = position;
        if (!dismiss) {
            swiped.animate().translationX(0f).alpha(1f).setDuration(DURATION_MS).setListener(null);
            return;
        }
        swiped.animate().translationX(toRight ? swiped.getWidth() : -swiped.getWidth()).alpha(0f)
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
}
