/*
 * A sensor-event listener base with a static ready flag, shared by every instance and read through
 * isReady.
 */
package app.display;

import android.hardware.SensorEventListener;

/**
 * 传感器监听
 */

public abstract class OrientationSensor implements SensorEventListener {
    private static boolean ready;

    public static boolean isReady() {
        return ready;
    }
}
