/*
 * Stand-in for SwipyRefreshLayout: a pull-to-refresh layout that tells the direction of the pull
 * (the library's "both" edges): down from the top while its list is at its start, or up from the
 * bottom once the list is at its end. The spinner is the support library's SwipeRefreshLayout's.
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** A refresh layout whose listener is told the direction of the pull. */
public class SwipyRefreshLayout extends SwipeRefreshLayout {

    /** Receives the pull that asks for a refresh. */
    public interface OnRefreshListener {

        /** Called when the user pulled to refresh, from the given edge. */
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private OnRefreshListener listener;
    private float downY;
    private SwipyRefreshLayoutDirection pull;

    /** Creates the layout in code. */
    public SwipyRefreshLayout(Context context) {
        super(context);
    }

    /** Creates the layout from XML. */
    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the listener that a pull calls with its edge. */
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Whether the list can still scroll that way (-1 up, 1 down). */
    private boolean canScroll(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            if (ViewCompat.canScrollVertically(getChildAt(i), direction)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pull = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull == null && isEnabled() && !isRefreshing()) {
            float way = ev.getY() - downY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (way > slop && !canScroll(-1)) {
                pull = SwipyRefreshLayoutDirection.TOP;
            } else if (way < -slop && !canScroll(1)) {
                pull = SwipyRefreshLayoutDirection.BOTTOM;
            }
        }
        return pull != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull != null) {
            // As far as the support library's pull must go: the spinner's 64 dp at half the finger's way.
            if (Math.abs(ev.getY() - downY) / 2 > 64 * getResources().getDisplayMetrics().density && listener != null) {
                setRefreshing(true);
                listener.onRefresh(pull);
            }
            pull = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            pull = null;
        }
        return pull != null || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
