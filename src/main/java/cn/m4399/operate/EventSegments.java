package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/** Gives each event class its own range of event ids, so the ids of two classes never meet. */
final class EventSegments {
    /** The ids a class has: its segment id plus an offset below this size. */
    static final int SEGMENT_SIZE = 1 << 16;
    private static final Map<Class, Integer> segments = new HashMap<>();

    /**
     * Synchronized so that two classes seen at once can't read the same map size and share a
     * segment.
     */
    static synchronized int idOf(Class segmentClass) {
        Integer id = segments.get(segmentClass);
        if (id == null) {
            // Segments count from the number of classes seen: the first class gets 65536, the
            // second 131072.
            id = (segments.size() + 1) * SEGMENT_SIZE;
            segments.put(segmentClass, id);
        }
        return id;
    }
}
