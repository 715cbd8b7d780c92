package app.scan;

import com.google.zxing.BarcodeFormat;

import java.util.EnumSet;
import java.util.Set;

/**
 * The code formats the decoders look for: QR codes always, Data Matrix as well, and the
 * one-dimensional bar codes where the scan screen asks for them.
 */
final class DecodeFormats {
    /**
     * These static sets are mutable, so adding to one changes it for every reader.
     */
    static final Set<BarcodeFormat> baseFormats = EnumSet.of(BarcodeFormat.QR_CODE);
    static final Set<BarcodeFormat> extraFormats = EnumSet.of(BarcodeFormat.DATA_MATRIX);
    static final Set<BarcodeFormat> optionalFormats = EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
            BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
            BarcodeFormat.CODABAR);

    /**
     * Holds constants only and is never instantiated.
     */
    private DecodeFormats() {
    }
}
