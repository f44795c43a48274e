/*
 * Declares a single callback for reacting to a change of the driver's location.
 */
package velvilia.com.velvilia.fragment;

public interface DriverLocationChanged {
    public void onDriverLocationChanged();
}
