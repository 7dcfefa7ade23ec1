// Stand-in for the pull-to-refresh library's base view (shortened member names): pulling the content down past the start layout starts a refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.a.d;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /** The content follows the finger at this fraction of the distance. */
    private static final float FRICTION = 2.0f;

    /** The start layout: sits just above the content and comes into sight as the content is pulled down. */
    protected d c_3;
    private T refreshableView;
    private e mode = e.PULL_FROM_START;
    private h<T> listener;
    private b layoutGroup;
    private boolean refreshing;
    private boolean dragging;
    private boolean pastThreshold;
    private float downX;
    private float downY;
    private final int touchSlop;

    public PullToRefreshBase(Context context) {
        super(context);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        a(context, null);
    }

    /** Builds the refreshable view, the start layout above it and the content. */
    protected void a(Context context, AttributeSet attrs) {
        refreshableView = c(context, attrs);
        c_3 = a(context, mode, null);
        int size = A();
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, size);
        headerParams.topMargin = -size;
        addView(c_3, headerParams);
        addView(b(context, attrs), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** The view that scrolls its own content and is pulled. */
    protected abstract T c(Context context, AttributeSet attrs);

    protected final T getRefreshableView() {
        return refreshableView;
    }

    /** What is shown under the start layout; the refreshable view itself by default. */
    protected View b(Context context, AttributeSet attrs) {
        return refreshableView;
    }

    /** Height of the start layout, which a pull must reach to refresh. */
    protected int A() {
        return c_3.f();
    }

    /** The layout shown for the given mode. */
    protected d a(Context context, e mode, TypedArray attrs) {
        return new d(context, mode, k.a, attrs);
    }

    /** The group that holds the start layout; h() makes it once. */
    protected b createLayoutGroup() {
        return new b();
    }

    public final b h() {
        if (layoutGroup == null) {
            layoutGroup = createLayoutGroup();
            layoutGroup.a(c_3);
        }
        return layoutGroup;
    }

    public final void a(h<T> refreshListener) {
        listener = refreshListener;
    }

    /** A new mode puts the view back at rest; DISABLED ignores pulls. */
    public final void a(e newMode) {
        if (newMode != mode) {
            mode = newMode;
            refreshing = false;
            dragging = false;
            setPadding(0, 0, 0, 0);
            scrollTo(0, 0);
            c_3.k();
            c_3.reset();
        }
    }

    public final boolean o() {
        return refreshing;
    }

    /** Enters the refreshing state; doScroll keeps the start layout in sight. */
    public void a(boolean doScroll) {
        refreshing = true;
        c_3.refreshing();
        if (doScroll) {
            scrollTo(0, -A());
        }
    }

    /** The listener has handled the refresh: the start layout gets its resting look, the view stays open until p(). */
    public final void a() {
        if (refreshing) {
            c_3.reset();
        }
    }

    /** Leaves the refreshing state and hides the start layout again. */
    protected final void p() {
        refreshing = false;
        dragging = false;
        pastThreshold = false;
        scrollTo(0, 0);
        c_3.reset();
    }

    /** True when the refreshable view shows its top, so a downward drag is a pull. */
    protected boolean isReadyForPull() {
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == e.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (!dragging && dy > touchSlop && dy > Math.abs(ev.getX() - downX) && isReadyForPull()) {
                    dragging = true;
                    downY = ev.getY();
                    pastThreshold = false;
                    c_3.pulling();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mode == e.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return onInterceptTouchEvent(ev);
                }
                int pulled = Math.round(Math.max(0f, ev.getY() - downY) / FRICTION);
                scrollTo(0, -pulled);
                int size = Math.max(1, A());
                c_3.pulled((float) pulled / size);
                boolean past = pulled >= size;
                if (past != pastThreshold) {
                    pastThreshold = past;
                    if (past) {
                        c_3.releasing();
                    } else {
                        c_3.pulling();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                if (pastThreshold && listener != null) {
                    a(true);
                    listener.a_(this);
                } else {
                    p();
                }
                return true;
            default:
                return dragging;
        }
    }
}
