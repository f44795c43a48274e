/*
 * Stand-in for SwipyRefreshLayout's SwipyRefreshLayoutDirection: the edge a refresh was pulled
 * from. The support library's SwipeRefreshLayout, which does the work here, is only pulled from the
 * top.
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

/** The edge a refresh was pulled from. */
public enum SwipyRefreshLayoutDirection {

    /** Pulled down from the top. */
    TOP
}
