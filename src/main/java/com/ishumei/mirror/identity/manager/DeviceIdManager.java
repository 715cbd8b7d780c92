/*
 * Keeps a single process-wide manager that gathers a device id from several IdSource objects and
 * caches the chosen value. init must run before the sources exist; until then the getters return
 * "" or take the fallback path. setDeviceId pushes a new id into the cache and into two of the
 * sources, and can notify the server-id callback. Reads check the cache first, then go through the
 * sources in a fixed order, and take the first non-empty id they find.
 */
package com.ishumei.mirror.identity.manager;

import android.text.TextUtils;
import android.util.Log;

import com.ishumei.mirror.device.core.source.IdSource;
import com.ishumei.mirror.dfp.SMSDK;
import com.ishumei.mirror.smantifraud.SmAntiFraud;
import com.ishumei.mirror.util.ErrorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceIdManager {

    private static String LOG_TAG = "Smlog";
    /**
     * Created lazily by getInstance; the private constructor stops any other instance.
     */
    private static DeviceIdManager instance;
    
    private IdSource secondarySource;
    
    private IdSource senarySource;

    private IdSource tertiarySource;

    private IdSource primarySource;

    private IdSource quaternarySource;

    private IdSource quinarySource;

    private String cachedId;

    public static DeviceIdManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the first check from each building one.
        if (instance == null) {
            synchronized (DeviceIdManager.class) {
                if (instance == null) {
                    instance = new DeviceIdManager();
                }
            }
        }
        return instance;
    }

    private DeviceIdManager() {
    }

    /**
     * Sources are built in this order, so if a constructor throws, the ones built before it stay
     * set and the rest stay null; getters for null sources return "".
     */
    public final void init(String context, String option) {
        try {
            primarySource = new ConfigIdSource(option);
            secondarySource = new ParamIdSource(option, context);
            tertiarySource = new SystemIdSource();
            quaternarySource = new ListStore();
            senarySource = new PrefIdSource();
            quinarySource = new SmIdSource(context);
        } catch (Exception e) {
            ErrorLogger.log("ac92969bb29e919e989a8ddf9691968bdf999e96939a9bc5dfda8c");
        }
    }

    /**
     * A null or empty id is ignored entirely: nothing is cached, saved or reported.
     */
    public final synchronized void setDeviceId(String deviceId, boolean z) {
        if (!TextUtils.isEmpty(deviceId)) {
            this.cachedId = deviceId;
            
            if (senarySource != null) {
            	senarySource.saveId(deviceId);
            }

            if (quinarySource != null) {
                try {
                    // only ids of type 1 are kept in this source
                    if (SMSDK.idType(deviceId) == 1) {
                        quinarySource.saveId(deviceId);
                    }
                } catch (Exception ignored) {
                }
            }
            // When z is true the callback fires only after the id has been cached and saved.
            if (z) {
                if (SmAntiFraud.getServerIdCallback() != null) {
                    SmAntiFraud.getServerIdCallback().onSuccess(deviceId);
                }
            }
        }
    }

    /**
     * Returns "" until SmAntiFraud.option is set, so the singleton is not touched before then.
     */
    public static String getDeviceId() {
        if (SmAntiFraud.option == null) {
            return "";
        }
        return getInstance().getCachedId();
    }

    
    public static String getFallbackId() throws IOException {
        return SMSDK.z2();
    }

    /**
     * Tries primary, then senary, then tertiary and returns the first non-empty id; with primary
     * "" and senary "abc" it returns "abc" and never asks tertiary. Unlike getCachedId, it caches
     * nothing.
     */
    private String resolveIdFromSources() {
        String result;
        
        List<IdSource> sources = new ArrayList<>();
        if (primarySource != null) sources.add(primarySource);
        if (senarySource != null) sources.add(senarySource);
        if (tertiarySource != null) sources.add(tertiarySource);

        
        for (IdSource source : sources) {
            if (source != null) {
                result = source.getId();
                if (!TextUtils.isEmpty(result)) {
                    return result;
                }
            }
        }

       
        return "";
    }

    public final String getAnyId() {
        return resolveIdFromSources();
    }

    public final synchronized String getPrimaryId() {
        if (primarySource == null) {
            return "";
        }
        return primarySource.getId();
    }

    public final String getSecondaryId() {
        if (secondarySource == null) {
            return "";
        }
        return secondarySource.getId();
    }

    public final String getTertiaryId() {
        if (tertiarySource == null) {
            return "";
        }
        return tertiarySource.getId();
    }

    public final String getQuaternaryId() {
        if (quaternarySource == null) {
            return "";
        }
        return quaternarySource.getId();
    }

    /**
     * Lookup order is cache, then senary, then tertiary, and the first hit is cached so later
     * calls skip the sources.
     */
    public final synchronized String getCachedId() {

        if (!TextUtils.isEmpty(this.cachedId)) {
            return this.cachedId;
        }

        // Both sources must be set; if init failed after tertiary was built, senary is null and
        // the fallback below runs instead.
        if (senarySource != null && tertiarySource != null) {
            IdSource[] srcArr = {senarySource,tertiarySource};
            for (IdSource source : Arrays.asList(srcArr)) {
                String id = source.getId();
                if (!TextUtils.isEmpty(id)) {
                    this.cachedId = id;
                    return id;
                }
            }
            // Nothing is cached here, so the next call queries both sources again.
            return "";
        }

        // sources are not set up yet, so ask the native layer directly
        try {
            Log.e(LOG_TAG, "must be call SmAntiFraud.create(...) first.");
            // The fallback result is not cached, and any Throwable is logged and turned into "".
            return getFallbackId();
        } catch (Throwable throwable) {
            Log.e(LOG_TAG, "", throwable);
            return "";
        }
    }

    public final String getQuinaryId() {
        if (quinarySource == null) {
            return "";
        }
        return quinarySource.getId();
    }

    /**
     * This is the source that setDeviceId saves each non-empty id into.
     */
    public final String getSenaryId() {
        if (senarySource == null) {
            return "";
        }
        return senarySource.getId();
    }
}
