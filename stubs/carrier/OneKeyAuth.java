package carrier;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the carrier's one-key login SDK: for the device's SIM number (with mobile data) it
 * hands back the number masked and an access code, which the carrier's side later tells the
 * number of. A device without one ({@link #simNumber} null) gets an error.
 */
public class OneKeyAuth {

    public interface Listener {
        /** code 0 with the masked number and the access code; else an error code. */
        void onResult(int code, String maskedNumber, String accessCode);
    }

    /** The device's SIM number with mobile data; null: none. */
    public static volatile String simNumber;
    private static final Map<String, String> ACCESS_CODES = new ConcurrentHashMap<>();

    public static void prefetch(Context context, Listener listener) {
        String number = simNumber;
        if (number == null || number.length() != 11) {
            listener.onResult(1, null, null);
            return;
        }
        String accessCode = "ac-" + UUID.randomUUID();
        ACCESS_CODES.put(accessCode, number);
        listener.onResult(0, number.substring(0, 3) + "****" + number.substring(7), accessCode);
    }

    /** The carrier's side: the number an access code stands for, once; null for an unknown code. */
    public static String numberOf(String accessCode) {
        return accessCode == null ? null : ACCESS_CODES.remove(accessCode);
    }
}
