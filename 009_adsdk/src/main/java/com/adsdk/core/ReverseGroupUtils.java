package com.adsdk.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class ReverseGroupUtils {
    // 按权重分组，键从大到小排列
    public static Map<Integer, List<BaseTaskController.TaskItem>> groupByKey(List<BaseTaskController.TaskItem> items) {
        // Reverse order makes iteration start at the highest weight. Items with the same weight
        // keep their input order.
        Map<Integer, List<BaseTaskController.TaskItem>> map = new TreeMap<>(Collections.reverseOrder());
        for (BaseTaskController.TaskItem item : items) {
            List<BaseTaskController.TaskItem> list = map.get(item.getWeight());
            if (list == null) {
                list = new ArrayList<>();
                map.put(item.getWeight(), list);
            }
            list.add(item);
        }
        return map;
    }
}
