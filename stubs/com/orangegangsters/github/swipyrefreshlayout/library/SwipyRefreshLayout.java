/*
 * Stand-in for SwipyRefreshLayout: a pull-to-refresh layout that tells the direction of the pull.
 * It hands the work to the support library's SwipeRefreshLayout, which is pulled from the top only.
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/** A SwipeRefreshLayout whose listener is told the direction of the pull. */
public class SwipyRefreshLayout extends SwipeRefreshLayout {

    /** Receives the pull that asks for a refresh. */
    public interface OnRefreshListener {

        /** Called when the user pulled to refresh, from the given edge. */
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    /** Creates the layout in code. */
    public SwipyRefreshLayout(Context context) {
        super(context);
    }

    /** Creates the layout from XML. */
    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the listener; a pull calls it with {@link SwipyRefreshLayoutDirection#TOP}. */
    public void setOnRefreshListener(final OnRefreshListener listener) {
        if (listener == null) {
            super.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) null);
            return;
        }
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh(SwipyRefreshLayoutDirection.TOP);
            }
        });
    }
}
