/*
 * Stand-in for SwipyRefreshLayout's SwipyRefreshLayoutDirection: the edge a refresh was pulled
 * from.
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

/** The edge a refresh was pulled from. */
public enum SwipyRefreshLayoutDirection {

    /** Pulled down from the top. */
    TOP,

    /** Pulled up from the bottom, past the end of the list. */
    BOTTOM
}
