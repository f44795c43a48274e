package com.nornelio.volly;

/**
 * Receives the array parsed from a GET reply.
 */
public interface LibListner {

    void onResponseComplete(Object[] response, int requestCode);
}
