/*
 * Keeps one SegmentStats per segment name for a single key, creating each one on first request.
 * getResults is the synchronized entry point and returns that segment's results.
 */
package com.adsdk.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 存储单个唯一标识（key）下的所有Segment统计数据
 * 管理多个Segment的统计信息
 */
public class KeyedResultStore {
    public final String key;
    public final Map<String, SegmentStats> entries;

    public KeyedResultStore(String key) {
        this.key = key;
        this.entries = new HashMap<>();
    }

    /**
     * 获取指定Segment下的用户维值结果
     * @param segmentValue Segment名称，如果为null则返回空列表
     * @return 用户维值结果列表
     */
    public synchronized List getResults(String segmentValue) {
        // A null segment yields a new empty list and creates no entry in the map.
        if (segmentValue == null) {
            return new ArrayList<>();
        }
        SegmentStats stats = getOrCreateEntry(segmentValue);
        return stats.getResults();
    }

    /**
     * 获取或创建指定Segment的统计数据
     */
    public final SegmentStats getOrCreateEntry(String segmentValue) {
        // Has no locking of its own; getResults calls it while holding this store's monitor.
        SegmentStats stats = entries.get(segmentValue);
        if (stats == null) {
            stats = new SegmentStats(segmentValue);
            entries.put(segmentValue, stats);
        }
        return stats;
    }
}
