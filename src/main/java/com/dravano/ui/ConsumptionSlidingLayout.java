package com.dravano.ui;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.dravano.camera.SlideDirection;

/**
 * The consumption screen's card. Its first child, the panel (the message itself), can be dragged
 * away in any of four directions, chosen by the finger's first move, wherever on the screen it
 * starts; a card let go less than half way springs back, otherwise it slides out. slideOffset is
 * 1 with the panel in place and 0 when it is out. The later children (the sender's picture and
 * timer wheel) are hidden as the panel comes in place until the owner brings them in; the listener
 * is told of it by a slide with no direction.
 */
public class ConsumptionSlidingLayout extends FrameLayout {
    // The side the panel comes back from: UP means it is dragged down to slide out.
    static final int DIRECTION_UP = 1;
    static final int DIRECTION_DOWN = 2;
    static final int DIRECTION_LEFT = 3;
    static final int DIRECTION_RIGHT = 4;

    private static final float SPRING_BACK_OFFSET = 0.5f;

    private final ViewDragHelper dragHelper;
    private final int touchSlop;
    private SlidingPanelListener panelListener;
    boolean dragLocked;
    View panelView;
    int slideDirection;
    float slideOffset = 1f;
    PanelState panelState = PanelState.EXPANDED;
    int slideRange;
    private boolean animatingOut;
    private float downX;
    private float downY;

    public ConsumptionSlidingLayout(Context context) {
        this(context, null);
    }

    public ConsumptionSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new SlidingPanelCallback(this, (byte) 0));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public final void setPanelListener(SlidingPanelListener listener) {
        panelListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        panelView = getChildCount() > 0 ? getChildAt(0) : null;
    }

    /**
     * Puts the panel back in place for a new item, ready to be dragged.
     */
    public final void reset() {
        dragHelper.abort();
        animatingOut = false;
        slideDirection = 0;
        slideOffset = 1f;
        panelState = PanelState.EXPANDED;
        setEnabled(true);
        if (panelView != null) {
            panelView.setVisibility(VISIBLE);
            panelView.offsetLeftAndRight(-panelView.getLeft());
            panelView.offsetTopAndBottom(-panelView.getTop());
        }
        updateCoveredViewVisibility();
        // A page laid out before gets no new size, so the panel in place is announced once the
        // owner has bound the item.
        post(new Runnable() {
            @Override
            public void run() {
                onPanelMoved(slideOffset, SlideDirection.NONE);
            }
        });
    }

    public final boolean isPanelVisible() {
        return panelView != null && panelView.getVisibility() == VISIBLE && panelState != PanelState.HIDDEN;
    }

    public final void stopDragging() {
        dragHelper.abort();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dragLocked = !enabled;
    }

    /**
     * Slides the panel out, down unless a drag chose another way; the listener then gets
     * onPanelStateChanged.
     */
    public final void animateOut() {
        if (panelView == null) {
            return;
        }
        animatingOut = true;
        if (slideDirection == 0) {
            slideDirection = DIRECTION_UP;
            slideRange = getHeight();
        }
        if (!slideTo(0f)) {
            animatingOut = false;
            if (panelListener != null) {
                panelListener.onPanelStateChanged(directionType());
            }
        }
    }

    /**
     * Also called by its owner to announce the panel in place: the listener gets a slide with no
     * direction.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        slideRange = isHorizontal() ? w : h;
        if (panelListener != null && panelView != null) {
            panelListener.onPanelSlide(panelView, slideOffset, SlideDirection.NONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragLocked || panelView == null) {
            dragHelper.cancel();
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            if (panelState == PanelState.EXPANDED) {
                slideDirection = 0;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && slideDirection == 0) {
            chooseDirection(ev.getX() - downX, ev.getY() - downY, ev.getPointerId(0));
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragLocked || panelView == null) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && slideDirection == 0) {
            chooseDirection(ev.getX() - downX, ev.getY() - downY, ev.getPointerId(0));
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    private void chooseDirection(float dx, float dy, int pointerId) {
        if (Math.max(Math.abs(dx), Math.abs(dy)) < touchSlop) {
            return;
        }
        if (Math.abs(dy) >= Math.abs(dx)) {
            slideDirection = dy > 0 ? DIRECTION_UP : DIRECTION_DOWN;
            slideRange = getHeight();
        } else {
            slideDirection = dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
            slideRange = getWidth();
        }
        // the picture and wheel lie over the panel, so the panel is taken up directly
        dragHelper.captureChildView(panelView, pointerId);
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private boolean isHorizontal() {
        return slideDirection == DIRECTION_LEFT || slideDirection == DIRECTION_RIGHT;
    }

    private int directionType() {
        return isHorizontal() ? SlideDirection.HORIZONTAL : SlideDirection.VERTICAL;
    }

    private boolean slideTo(float offset) {
        boolean moving = isHorizontal()
                ? dragHelper.smoothSlideViewTo(panelView, positionForHorizontal(offset), panelView.getTop())
                : dragHelper.smoothSlideViewTo(panelView, panelView.getLeft(), positionForVertical(offset));
        if (moving) {
            postInvalidateOnAnimation();
        }
        return moving;
    }

    /**
     * The covered children show only while the panel is not in place.
     */
    final void updateCoveredViewVisibility() {
        int visibility = slideOffset >= 1f ? INVISIBLE : VISIBLE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != panelView) {
                child.setVisibility(visibility);
            }
        }
    }

    final void prepareForDrag() {
        panelState = PanelState.DRAGGING;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != panelView) {
                child.setVisibility(VISIBLE);
            }
        }
    }

    private float offsetForVertical(int top) {
        if (slideRange <= 0) {
            return 1f;
        }
        return slideDirection == DIRECTION_DOWN ? 1f + (float) top / slideRange : 1f - (float) top / slideRange;
    }

    private float offsetForHorizontal(int left) {
        if (slideRange <= 0) {
            return 1f;
        }
        return slideDirection == DIRECTION_RIGHT ? 1f + (float) left / slideRange : 1f - (float) left / slideRange;
    }

    private int positionForVertical(float offset) {
        int out = Math.round((1f - offset) * slideRange);
        return slideDirection == DIRECTION_DOWN ? -out : out;
    }

    private int positionForHorizontal(float offset) {
        int out = Math.round((1f - offset) * slideRange);
        return slideDirection == DIRECTION_RIGHT ? -out : out;
    }

    private void onPanelMoved(float offset, int type) {
        slideOffset = offset;
        if (panelListener != null) {
            panelListener.onPanelSlide(panelView, offset, type);
        }
    }

    // For the drag callbacks

    static float access$2200(ConsumptionSlidingLayout layout, int top) {
        return layout.offsetForVertical(top);
    }

    static float access$2500(ConsumptionSlidingLayout layout, int left) {
        return layout.offsetForHorizontal(left);
    }

    static int access$2600(ConsumptionSlidingLayout layout, float offset) {
        return layout.positionForVertical(offset);
    }

    static int access$2900(ConsumptionSlidingLayout layout, float offset) {
        return layout.positionForHorizontal(offset);
    }

    static void access$3000(ConsumptionSlidingLayout layout, int top) {
        layout.onPanelMoved(layout.offsetForVertical(top), SlideDirection.VERTICAL);
    }

    static void access$3200(ConsumptionSlidingLayout layout, int left) {
        layout.onPanelMoved(layout.offsetForHorizontal(left), SlideDirection.HORIZONTAL);
    }

    // Back in place: the next drag chooses its direction anew, and the owner is told the panel is
    // in place, as on a new item, so it brings back the picture and wheel the callback hid.
    static void access$3800(ConsumptionSlidingLayout layout) {
        layout.slideDirection = 0;
        layout.onPanelMoved(1f, SlideDirection.NONE);
    }

    // Out: the end of animateOut, or a drag that took the panel away.
    static void access$4000(ConsumptionSlidingLayout layout) {
        if (layout.panelListener == null) {
            return;
        }
        if (layout.animatingOut) {
            layout.animatingOut = false;
            layout.panelListener.onPanelStateChanged(layout.directionType());
        } else {
            layout.panelListener.onPanelOpened(layout.directionType());
        }
    }

    static void access$4100(ConsumptionSlidingLayout layout) {
        if (layout.panelListener != null) {
            layout.panelListener.onPanelClosed();
        }
    }

    // Let go part way: less than half out springs back, more slides out.
    static void access$4200(ConsumptionSlidingLayout layout) {
        layout.slideTo(layout.slideOffset >= SPRING_BACK_OFFSET ? 1f : 0f);
    }
}
