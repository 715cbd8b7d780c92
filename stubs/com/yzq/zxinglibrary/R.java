package com.yzq.zxinglibrary;

/**
 * Stand-in for the scan library's R (com.yzq.zxinglibrary, on no registry): the colours that
 * app.settings.ScanConfig names, held in the app's resources as the library's would be once merged.
 */
public final class R {
    public static final class color {
        /** the laser line */
        public static final int b = com.yourong.game.mmcy.R.color.scan_laser;
        /** the mask around the scan frame */
        public static final int d = com.yourong.game.mmcy.R.color.scan_mask;
    }
}
