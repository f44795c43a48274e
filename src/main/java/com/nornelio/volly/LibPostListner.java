package com.nornelio.volly;

/**
 * Receives the result of a POST: the reply parsed into the caller's model, or the error body.
 */
public interface LibPostListner {

    /**
     * Callers cast clsGson back to the model class they passed.
     */
    void onPostResponseComplete(Object clsGson, int requestCode);

    void onPostResponseError(String errorMessage, int requestCode);
}
