// Stand-in for the SlidingMenu library: a menu view behind the content; showing the menu slides the content aside.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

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

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private boolean menuShowing;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private float downX, downY;
    private OnOpenListener onOpenListener;
    private OnCloseListener onCloseListener;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Replaces the content (above) view with the given layout. */
    public void setContent(int layoutResId) {
        above.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, above, true);
    }

    /** Replaces the menu (behind) view with the given layout. */
    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** Slides the content aside so the menu shows; fires onOpen when the menu was closed. */
    public void showMenu() {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        behind.setVisibility(VISIBLE);
        // Jumps at once to four fifths of the width, while the library animates the slide and lets
        // setBehindOffset choose how much content stays in view.
        above.setTranslationX(getWidth() * 4 / 5);
        if (onOpenListener != null) {
            onOpenListener.onOpen();
        }
    }

    /** Slides the content back over the menu; fires onClose then onClosed when the menu was open. */
    public void showContent() {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
        above.setTranslationX(0);
        behind.setVisibility(INVISIBLE);
        // Fires right after onClose with no slide in between, while the library fires it when its
        // closing animation ends.
        if (onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        above.setTranslationX(menuShowing ? w * 4 / 5 : 0);
    }

    // A horizontal swipe opens the menu (anywhere in full-screen mode, from the left edge in margin
    // mode, never in mode none) or closes it; a touch on the slid-aside content closes it.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            return menuShowing && downX >= above.getTranslationX();
        }
        float dx = ev.getX() - downX;
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(dx) > touchSlop
                && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            if (menuShowing && dx < 0) {
                showContent();
                return true;
            }
            if (!menuShowing && dx > 0 && (touchModeAbove == TOUCHMODE_FULLSCREEN
                    || touchModeAbove == TOUCHMODE_MARGIN && downX < touchSlop * 3)) {
                showMenu();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && menuShowing && downX >= above.getTranslationX()) {
            showContent();
        }
        return true;
    }
}
