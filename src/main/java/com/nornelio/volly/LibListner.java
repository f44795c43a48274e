package com.nornelio.volly;

/**
 * Receives the array parsed from a GET reply, or the error body when the GET fails.
 */
public interface LibListner {

    /**
     * requestCode tells replies apart when one listener serves several requests.
     */
    void onResponseComplete(Object[] response, int requestCode);

    void onResponseError(String errorMessage, int requestCode);
}
