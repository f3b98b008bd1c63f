package de.brilaro.android.core.sensor;

/**
 * Receives the device orientation in degrees.
 */
public interface OrientationEventListener {
    void onOrientationChanged(int orientation);
}
