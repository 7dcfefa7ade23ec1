// Stand-in for the SlidingMenu library's view (shortened member names): a menu lies behind the content, which slides aside to show it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Slides the content over the menu with a 250 ms translation animation, by this view's full width,
 * and hides the menu when a close ends. A drag starts only when it moves sideways more than the
 * touch slop; a closed menu can be dragged open only from a 32 dp strip at its side. On release,
 * the menu settles open or closed depending on which side of halfway it is. The library instead
 * lets the menu's width, the behind offset and the touch area be set, and this stub has none of
 * these.
 */
public class SlidingMenu extends FrameLayout {
    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    /** Side the menu lies on. */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    private static final long DURATION_MS = 250;
    /** A closed menu is dragged open only from this strip along its side, in dp. */
    private static final int EDGE_DP = 32;

    private View content;
    private View menu;
    private int side = LEFT;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;
    private OnClosedListener closedListener;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The content, shown above the menu. */
    public void a(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(view);
    }

    /** The menu, behind the content. */
    public void b(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        addView(view, 0);
        view.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
    }

    /** The side the menu lies on: LEFT or RIGHT. */
    public void a(int menuSide) {
        side = menuSide;
    }

    public void a(OnOpenListener listener) {
        openListener = listener;
    }

    public void a(OnCloseListener listener) {
        closeListener = listener;
    }

    public void a(OnClosedListener listener) {
        closedListener = listener;
    }

    /** Whether a drag may open or close the menu. */
    public void a(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** Slides the content aside to show the menu. */
    public void d() {
        slideTo(true);
    }

    /** Slides the content back over the menu. */
    public void f() {
        slideTo(false);
    }

    private float openOffset() {
        return side == RIGHT ? -getWidth() : getWidth();
    }

    private void slideTo(final boolean open) {
        if (content == null) {
            return;
        }
        final boolean changed = open != menuShowing;
        menuShowing = open;
        if (menu != null) {
            menu.setVisibility(VISIBLE);
        }
        if (changed) {
            if (open && openListener != null) {
                openListener.onOpen();
            } else if (!open && closeListener != null) {
                closeListener.onClose();
            }
        }
        content.animate().translationX(open ? openOffset() : 0f).setDuration(DURATION_MS)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        content.animate().setListener(null);
                        if (!open && !menuShowing) {
                            if (menu != null) {
                                menu.setVisibility(INVISIBLE);
                            }
                            if (changed && closedListener != null) {
                                closedListener.onClosed();
                            }
                        }
                    }
                });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // an open menu is closed by a drag on the content's visible part
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
                        && startsDrag(dx)) {
                    dragging = true;
                    startOffset = content.getTranslationX();
                    if (menu != null) {
                        menu.setVisibility(VISIBLE);
                    }
                }
                return dragging;
            default:
                return false;
        }
    }

    private boolean startsDrag(float dx) {
        boolean towardsMenu = side == RIGHT ? dx < 0 : dx > 0;
        if (menuShowing) {
            return !towardsMenu;
        }
        float edge = EDGE_DP * getResources().getDisplayMetrics().density;
        boolean fromEdge = side == RIGHT ? downX > getWidth() - edge : downX < edge;
        return towardsMenu && fromEdge;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        float offset = startOffset + ev.getX() - downX;
        float open = openOffset();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(open < 0 ? Math.max(open, Math.min(0f, offset)) : Math.min(open, Math.max(0f, offset)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                slideTo(Math.abs(content.getTranslationX()) > Math.abs(open) / 2f);
                return true;
            default:
                return true;
        }
    }
}
