/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of connecting to Play services,
 * reduced to the success code and the error code that the app logs.
 */
package com.google.android.gms.common;

/** The result of a connection attempt; {@link #SUCCESS} means the services can be used. */
public final class ConnectionResult {

    /** The connection succeeded. */
    public static final int SUCCESS = 0;

    private final int errorCode;

    /** Creates a result holding the given code. */
    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Returns the code of this result, {@link #SUCCESS} or an error code. */
    public int getErrorCode() {
        return errorCode;
    }
}
