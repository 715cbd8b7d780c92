/*
 * Registers subscribers for the click-report tag in main, background and posting thread modes, and
 * posts both from another thread and from the test thread. It checks where and how often the
 * subscribers run, their priority order, and unregistering.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.m4399.operate.main.PublicEvent;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void postedEventReachesItsSubscribersOnTheirThreads() throws Exception {
        EventBus bus = EventBus.getDefault();
        Thread main = Thread.currentThread();
        List<String> heard = new CopyOnWriteArrayList<>();
        XEventTag click = PublicEvent.tag(PublicEvent.E_CLICK_REPORT);
        // register returns an id, which unregister takes later.
        int onMain = bus.register(click, EventBus.THREAD_MAIN, 0,
                e -> heard.add("main " + (Thread.currentThread() == main) + " " + e.data()));
        int inBackground = bus.register(click, EventBus.THREAD_BACKGROUND, 0,
                e -> heard.add("background " + (Thread.currentThread() != main) + " " + e.data()));

        // Two posts, one from a fresh thread and one from the test thread, each reach both
        // subscribers: 2 × 2 = 4 entries, and each entry must show its thread check as true.
        Thread poster = new Thread(() -> bus.post(PublicEvent.obtain(PublicEvent.E_CLICK_REPORT).data("a")));
        poster.start();
        poster.join();
        bus.post(PublicEvent.obtain(PublicEvent.E_CLICK_REPORT).data("b"));
        GameHost.until(() -> heard.size() == 4);
        assertEquals(4, heard.size());
        assertEquals(4, heard.stream().filter(h -> h.contains(" true ")).count());

        // Once unregistered, neither hears; the higher priority is called first; other whats reach no one.
        bus.unregister(onMain);
        bus.unregister(inBackground);
        heard.clear();
        // Posting mode runs on the poster's thread, so the list is filled before post returns.
        // These two subscribers stay on the shared default bus after the test.
        bus.register(click, EventBus.THREAD_POSTING, 1, e -> heard.add("first"));
        bus.register(click, EventBus.THREAD_POSTING, 5, e -> heard.add("urgent"));
        bus.post(PublicEvent.obtain(2));
        bus.post(PublicEvent.obtain(PublicEvent.E_CLICK_REPORT));
        assertEquals(Arrays.asList("urgent", "first"), heard);
    }
}
