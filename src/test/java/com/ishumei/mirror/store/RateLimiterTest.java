/*
 * Checks the shared RateLimiter singleton through one window. The first checkAndRecord returns
 * true with nothing pending. The calls after it return false while they are held. Once the bound
 * is met, a call returns true and the held events can be drained exactly once, after which
 * recording starts over.
 */
package com.ishumei.mirror.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateLimiterTest {

    @Test
    public void recordsEventsUpToItsBoundThenStartsANewWindow() throws Exception {
        // The static application context on StreamBuffer is set before getInstance, ahead of any
        // use of the limiter.
        StreamBuffer.appContext = RuntimeEnvironment.getApplication();
        RateLimiter limiter = RateLimiter.getInstance();
        limiter.configure(10, 2);
        // the first event opens a window of 10 minutes
        assertTrue(limiter.checkAndRecord());
        // Nothing is pending yet, because the call that opens the window is not among the drained
        // events.
        assertEquals(0, limiter.drainPending().size());

        assertFalse(limiter.checkAndRecord());
        // The short sleeps only put time between calls; the window closes here on the count
        // reaching the bound, not on its 10 minutes passing.
        Thread.sleep(2);
        assertFalse(limiter.checkAndRecord());
        Thread.sleep(2);
        // the bound of 2 is reached: the window closes and hands on its events once
        assertTrue(limiter.checkAndRecord());
        assertEquals(2, limiter.drainPending().size());
        // A second drain straight after the first comes back empty, so each closed window hands
        // its events on once.
        assertEquals(0, limiter.drainPending().size());
        assertFalse(limiter.checkAndRecord());
    }
}
