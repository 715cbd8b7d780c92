package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.result.ApiResult;
import net.Request;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Domain Recovery switches away from a domain that keeps failing.
 *
 * <h6>How it works</h6>
 *
 * <p>Switch to the next item in domain list automatically when the errors or exceptions satisfied
 * conditions. Then the default domains is restored after a stable period or a successful status
 * check.
 *
 * <p>Here are two ways to restore the default configuration:
 *
 * <ol>
 *   <li>The default configuration will be restored automatically after a stability period, and it's
 *       recorded in <code>recovery_record.properties</code> too.
 *   <li>The default configuration will be restored if status check gets a successful result.
 * </ol>
 *
 * <p>The default domain of each group must be at first.
 */
public class DomainRecovery {
    private final ReentrantLock lock;
    private final Handler handler;
    private final Map indexes;
    DomainCycle[] cycles;
    RecoveryRecord record;
    private DomainChangeListener listener;

    public DomainRecovery() {
        // A fair lock, so threads waiting to rewrite the record file get it in arrival order.
        this.lock = new ReentrantLock(true);
        this.handler = new Handler(Looper.getMainLooper());
        this.indexes = new ConcurrentHashMap();
    }

    private void report(String url, int errno, ObjectFilter errnoChecker) {
        // Reports before init are dropped instead of queued.
        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return;
        }
        if (AndroidVersion.isNetworkUnavailable()) {
            log("[DomainRecovery] No available net work\n");
            return;
        }
        String domain = extractHost(url);
        // Unparsable urls and error codes the filter rejects are ignored.
        if (null != domain && errnoChecker.test(errno)) {
            DomainIndex index = findIndex(domain);
            if (null != index) {
                DomainCycle cycle = cycles[index.groupIndex];
                // Discard error response if domain switch working already.
                if (cycle.usingIndex != index.domainIndex) {
                    log(
                            "[DomainRecovery] domain '%s' not using now, so ignore reporting\n",
                            url);
                    return;
                }
                DomainEntry domainInfo = cycle.getDomain(index.domainIndex);
                DomainEntry next = null;
                synchronized (cycle) {
                    if (cycle.usingIndex == index.domainIndex) {
                        domainInfo.recordBreak();
                        // Switch to the next domain once the break threshold is reached.
                        if (domainInfo.isBroken()) {
                            next = cycle.switchDomain();
                        }
                    }
                }

                log("[DomainRecovery] report url: %s(%s), %d\n", url, domain, errno);
                if (null != next) {
                    // Called on the reporting thread; a null listener throws here only once a
                    // domain breaks.
                    listener.onDomainChanged(domain, next.domain);
                }
            }
        }
    }

    /**
     * Print the log through {@code Logger}.
     *
     * @param format The log template.
     * @param args The arguments list referenced by the template.
     */
    final void log(String format, Object... args) {
        Logger2.log(format, args);
    }

    private boolean isNotReady() {
        return null == cycles || null == record;
    }

    /**
     * Find the domain index.
     *
     * <p>The first number is a group position of <code>[][]</code>, and the second number is the
     * list position of the item.
     *
     * @param domain The domain.
     * @return The domain index.
     */
    DomainIndex findIndex(String domain) {
        return (DomainIndex) indexes.get(domain);
    }

    /**
     * Report the error response with error code.
     *
     * @param url The url.
     * @param errorCode The error code.
     */
    public void reportHttpError(String url, int errorCode) {
        report(
                url,
                errorCode,
                new ObjectFilter() {
                    public boolean isHttpError(Integer o) {
                        // Only HTTP 4xx and 5xx codes count as breaks.
                        return o >= 400;
                    }

                    @Override
                    public boolean test(Object obj) {
                        return isHttpError((Integer) obj);
                    }
                });
    }

    /**
     * Initialize Domain Recovery.
     *
     * @param domainList 2-dimension list with domain list.
     * @param checkApis The status check apis, one per group; may be shorter than the domain list.
     * @param cacheDir The cache directory.
     * @param listener The domain change listener, used as callback.
     */
    public void init(
            String[][] domainList, String[] checkApis, String cacheDir, DomainChangeListener listener) {
        // Must run before use; calling it again adds to the index map and keeps old entries.
        this.listener = listener;
        File record = new File(cacheDir, "recovery_record.properties");
        FileUtils.ensureParentDir(record);
        this.record = new RecoveryRecord(record.getAbsolutePath());

        int groupCount = domainList.length;
        this.cycles = new DomainCycle[groupCount];

        // Expired records are deleted here, so each cycle only resumes domains still under a live
        // switch.
        Map records = this.record.loadUnexpired();
        for (int i = 0; i < groupCount; i++) {
            // Create the cycle with the stored records.
            String[] domains = domainList[i];
            // Groups without a check api restore only through expiry in resolveUrl.
            String checkApi = checkApis.length > i ? checkApis[i] : null;
            this.cycles[i] = new DomainCycle(domains, checkApi, records);

            // Register index.
            for (int j = 0; j < domains.length; j++) {
                // A domain listed in several groups keeps only the last group's index. A domain
                // given with its scheme (http://127.0.0.1:8080) is indexed by its host and port.
                indexes.put(extractHost(domains[j]), new DomainIndex(i, j));
            }
        }
        log("[DomainRecovery] domain registered: %s\n", indexes);
    }

    /**
     * Extract the host from the URL.
     *
     * @param url The url.
     * @return The host, with its port when the url names one.
     */
    String extractHost(String url) {
        try {
            // The "https" test is already covered by "http"; any url starting with "http" goes
            // through URL parsing.
            if (url.startsWith("http") || url.startsWith("https")) {
                return new URL(url).getAuthority();
            } else if (url.contains(".")) {
                // If a domain is specified, return it directly
                return url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Report the error response as Exception.
     *
     * @param url The url.
     * @param errorCode The error code.
     */
    public void reportNetworkError(String url, int errorCode) {
        report(
                url,
                errorCode,
                new ObjectFilter() {
                    public boolean isNetworkError(Integer o) {
                        // Only codes below -12 count as network breaks.
                        return o < -12;
                    }

                    @Override
                    public boolean test(Object obj) {
                        return isNetworkError((Integer) obj);
                    }
                });
    }

    /**
     * The url will be updated with currently used domain with Domain Recovery.
     *
     * @param url The url prepared to request.
     * @return The computed url.
     */
    public String resolveUrl(String url) {
        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return url;
        }
        String domain = extractHost(url);
        if (null == domain) {
            log("[DomainRecovery] unable to get host in url '%s'\n", url);
            return url;
        }
        DomainIndex index = findIndex(domain);
        if (null != index) { // The URL inside group.
            DomainCycle cycle = cycles[index.groupIndex];

            // Cleanup when expired.
            DomainEntry using = cycle.getCurrentDomain();
            // isExpired also resets the cycle, so the current domain must be read again
            // afterwards.
            if (cycle.isExpired()) {
                this.record.remove(using.domain);
                log(
                        "[DomainRecovery] restore domain directly: %s(%s)\n",
                        using.domain, url);
            }

            using = cycle.getCurrentDomain();
            if (!domain.equals(extractHost(using.domain))) {
                // Replaces every occurrence of the host text in the url, not only the host part.
                // A domain given with its scheme replaces the url's scheme and host.
                String result = using.domain.contains("://")
                        ? using.domain + url.substring(url.indexOf(domain) + domain.length())
                        : url.replace(domain, using.domain);
                log("[DomainRecovery] lookup url '%s', and get '%s'\n", url, result);
                return result;
            }
        }

        return url;
    }

    public interface DomainChangeListener {
        /**
         * The method will be called back when the domain is broken and provide the broken domain
         * and safe domain.
         *
         * @param domain The broken domain.
         * @param safe The domain to be used now.
         */
        void onDomainChanged(String domain, String safe);
    }

    /**
     * Recovery record of broken domain.
     *
     * <p>The record are loaded when initialized and will be cleanup after expired.
     *
     * <p>Format: <code>domain=timestamp[ms]</code>.
     */
    class RecoveryRecord {
        private final String filePath;
        Properties properties;

        public RecoveryRecord(String recordFile) {
            this.filePath = recordFile;
            File globalFile = new File(recordFile);
            if (FileUtils.exists(globalFile)) {
                properties = PropertiesFiles.loadProperties(globalFile);
            } else if (FileUtils.create(recordFile)) {
                properties = new Properties();
            }
        }

        private boolean isLoaded() {
            return null != properties;
        }

        /**
         * Remove the record by key.
         *
         * @param key The key.
         */
        public void remove(Object key) {
            // Nothing is stored when the record file could not be loaded or made at construction,
            // since properties stay null.
            if (isLoaded()) {
                // The lock is reentrant, so remove can run inside loadUnexpired while it holds the
                // lock.
                lock.lock();
                try {
                    properties.remove(key);
                    // Refresh the file
                    PropertiesFiles.saveProperties(new File(filePath), properties);
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Put the domain with expire date.
         *
         * @param domain The domain.
         * @param time The expiration date in milliseconds.
         */
        void put(String domain, long time) {
            if (isLoaded()) {
                // Unlike remove, put and replace write without taking the lock.
                properties.put(domain, String.valueOf(time));
                PropertiesFiles.saveProperties(new File(filePath), properties);
            }
        }

        void replace(String divertFrom, String divertTo, long time) {
            if (isLoaded()) {
                properties.remove(divertFrom);
                properties.put(divertTo, String.valueOf(time));
                PropertiesFiles.saveProperties(new File(filePath), properties);
            }
        }

        /**
         * Load the unexpired records and delete the expired ones.
         *
         * @return The unexpired records.
         */
        public Map loadUnexpired() {
            Map unexpired = new ConcurrentHashMap();
            if (!isLoaded()) {
                return unexpired;
            }

            lock.lock();
            try {
                // Iterate over a copy, expired keys are removed on the way.
                for (Object key : new ArrayList<>(properties.keySet())) {
                    String value = (String) properties.get(key);
                    if (null != value) {
                        try {
                            long time = Long.parseLong(value);
                            // Unexpired
                            if (time >= System.currentTimeMillis()) {
                                unexpired.put((String) key, time);
                            } else {
                                remove(key);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
            return unexpired;
        }
    }

    /**
     * A domain and its break count.
     */
    static class DomainEntry {
        final String domain;
        final int breakThreshold;
        int breakCount;

        DomainEntry(String domain) {
            this.domain = domain;
            breakThreshold = 3;
            breakCount = 0;
        }

        void recordBreak() {
            // Counts the break before printing it; three breaks reach the threshold.
            System.out.printf("Domain broken: %s, %d\n", domain, ++breakCount);
        }

        boolean isBroken() {
            return breakCount >= breakThreshold;
        }

        void resetBreaks() {
            breakCount = 0;
        }

        @Override
        public String toString() {
            return "["
                    + domain
                    + '\''
                    + ", bkThreshold="
                    + breakThreshold
                    + ", bkCount="
                    + breakCount
                    + ']';
        }
    }

    /**
     * The auto switcher registered in domain list.
     *
     * <p>It will switch to next domain after current domain is broken, and restores the default
     * domain after some time.
     */
    class DomainCycle {
        private final DomainEntry[] domains;
        final String checkApi;
        int usingIndex;
        long restoreAt;
        boolean restorePending;
        private Runnable restoreTask;

        public DomainCycle(String[] domains, String checkApi, Map restoredAt) {
            this.usingIndex = 0;
            this.restoreAt = Long.MAX_VALUE;
            this.restorePending = false;

            int length = domains.length;
            this.domains = new DomainEntry[length];
            this.checkApi = checkApi;

            // Start the task to restore default domain after some time.
            for (int i = 0; i < length; i++) {
                String domain = domains[i];
                this.domains[i] = new DomainEntry(domain);
                // The default domain at index 0 is never resumed from records; if several later
                // domains have records, the last one wins.
                if (i != 0 && restoredAt.containsKey(domain)) {
                    usingIndex = i;
                    Long expireAt = (Long) restoredAt.get(domain);
                    if (null != expireAt) {
                        restoreAt = expireAt;
                        // A timestamp already in the past gives a negative delay, which posts the
                        // check to run as soon as possible.
                        scheduleRestore(restoreAt - System.currentTimeMillis());
                    } else {
                        // Default interval
                        final long interval = 60 * 60 * 1000L;
                        restoreAt = System.currentTimeMillis() + interval;
                        scheduleRestore(interval);

                        // Save to the file too.
                        record.put(domain, restoreAt);
                    }
                }
            }
        }

        final void resetState() {
            usingIndex = 0;
            restoreAt = Long.MAX_VALUE;
            // Cancel the automatic-restore task
            if (null != restoreTask) {
                handler.removeCallbacks(restoreTask);
                restoreTask = null;
            }
        }

        DomainEntry getDomain(int n) {
            return domains[n];
        }

        /**
         * Schedule the check of the default domain.
         *
         * @param automatic Delay in milliseconds before the check.
         */
        void scheduleRestore(long automatic) {
            // Nothing is scheduled without a check api or while on the default domain.
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                return;
            }
            log(
                    "[DomainCycle] restore domain automatically after %d, checkApi: %s, usingY: %d\n",
                    automatic, checkApi, usingIndex);
            // Only one pending restore per cycle; a new schedule drops the earlier one.
            if (null != restoreTask) {
                handler.removeCallbacks(restoreTask);
            }
            restoreTask = new RestoreTask();

            handler.postDelayed(restoreTask, automatic);
        }

        DomainEntry switchDomain() {
            DomainEntry bitter = domains[usingIndex];
            // The left domain starts from zero breaks if the cycle comes back to it.
            bitter.resetBreaks();

            // 0, 1, 2, 0, 1, ...
            usingIndex = (usingIndex + 1) % domains.length;

            // Next domain in the cycle.
            DomainEntry sweet = domains[usingIndex];

            // One hour later = 3600_000 ms
            restoreAt = System.currentTimeMillis() + 60L * 60 * 1000;
            // Moves the record from the left domain to the new one with a one-hour expiry.
            record.replace(bitter.domain, sweet.domain, restoreAt);

            // Try to restore the default domain in an hour.
            scheduleRestore(60L * 60 * 1000);

            log("[DomainRecovery] domain changed '%s' -> '%s'\n", bitter.domain, sweet.domain);
            return sweet;
        }

        DomainEntry getCurrentDomain() {
            return domains[usingIndex];
        }

        /**
         * Restores the default domain when the restore time has passed and no check api is
         * configured.
         *
         * @return whether the default domain was restored
         */
        boolean isExpired() {
            // Only cycles without a check api expire here; cycles with one restore through
            // RestoreTask.
            if (restoreAt < System.currentTimeMillis() && TextUtils.isEmpty(checkApi)) {
                resetState();
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "DomainCycle{"
                    + "domains="
                    + Arrays.toString(domains)
                    + ", usingIndex="
                    + usingIndex
                    + ", restoreAt="
                    + restoreAt
                    + '}';
        }

        class RestoreTask implements Runnable {

            /**
             * Pushes the stored expiry and the next check one hour further for the domain in use.
             */
            final void extendRestore() {
                String primary = getCurrentDomain().domain;

                long ms = 60L * 60 * 1000;
                restoreAt = System.currentTimeMillis() + ms;
                record.put(primary, restoreAt);
                log("[DomainCycle] extend domain %s to %s\n", primary, restoreAt);
                scheduleRestore(ms);
            }

            @Override
            public void run() {
                // Read when the task runs, for logging after the async check finishes.
                String primary = getCurrentDomain().domain;

                log("[DomainCycle] check primary domain use %s\n", checkApi);
                Request.get()
                        .url(checkApi)
                        .setSigning(false)
                        .enqueue(
                                new Callback() {

                                    @Override
                                    public void onResult(ApiResult r) {
                                        // The check runs without signing; success returns the
                                        // cycle to the default domain, failure tries again an hour
                                        // later.
                                        if (r.isSuccess()) {
                                            resetState();
                                            log(
                                                    "[DomainCycle] restored '%s'->'%s' after check",
                                                    primary, getCurrentDomain().domain);
                                        } else {
                                            extendRestore();
                                        }
                                    }
                                });
            }
        }
    }

    /**
     * Position of a domain: the group and the index within the group.
     */
    static class DomainIndex {

        int groupIndex;
        int domainIndex;

        public DomainIndex(int groupIndex, int domainIndex) {
            this.groupIndex = groupIndex;
            this.domainIndex = domainIndex;
        }

        @Override
        public String toString() {
            return "Index{" + "i=" + groupIndex + ", j=" + domainIndex + '}';
        }
    }
}
