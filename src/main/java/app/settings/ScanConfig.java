/*
 * A serializable bundle of scanner display and feedback options with fixed defaults. Every feature
 * flag starts on, and no setters are declared, so the getters return these values.
 */
package app.settings;

import android.graphics.Color;

import com.yzq.zxinglibrary.R;

import java.io.Serializable;

public class ScanConfig implements Serializable {
    private boolean playBeep = true;
    private boolean vibrate = true;
    private boolean showTorchButton = true;
    private boolean showScanLine = true;
    private boolean autoFocus = true;
    private boolean showCorners = true;
    private boolean showResultPoints = true;
    /**
     * laserColor and maskColor hold color resource ids that must be resolved before drawing, while
     * statusTextColor already holds a color value.
     */
    private int laserColor = R.color.b;
    private int statusTextColor = Color.WHITE;
    private int maskColor = R.color.d;

    public int getStatusTextColor() {
        return statusTextColor;
    }

    public int getLaserColor() {
        return laserColor;
    }

    public int getMaskColor() {
        return maskColor;
    }

    public boolean isShowCorners() {
        return showCorners;
    }

    public boolean isShowResultPoints() {
        return showResultPoints;
    }

    public boolean isPlayBeep() {
        return playBeep;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public boolean isShowScanLine() {
        return showScanLine;
    }

    public boolean isShowTorchButton() {
        return showTorchButton;
    }
}
