/*
 * Buckets BaseTaskController task entries by their getIdConfigLimit value.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class ReverseGroupUtils {
    // 按权重分组，键从大到小排列
    public static Map<Integer, List<BaseTaskController.TaskEntry>> groupByKey(List<BaseTaskController.TaskEntry> items) {
        // The reverse-order TreeMap iterates from the highest key down, and entries keep input
        // order within a group; e.g. keys 3, 1, 3 give {3: [a, c], 1: [b]}, and an empty list
        // gives an empty map.
        Map<Integer, List<BaseTaskController.TaskEntry>> map = new TreeMap<>(Collections.reverseOrder());
        for (BaseTaskController.TaskEntry item : items) {
            List<BaseTaskController.TaskEntry> list = map.get(item.getIdConfigLimit());
            if (list == null) {
                list = new ArrayList<>();
                map.put(item.getIdConfigLimit(), list);
            }
            list.add(item);
        }
        return map;
    }
}
