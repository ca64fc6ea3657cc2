/*
 * Groups task entries by their IdConfig limit, highest limit first.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class RecordGrouper {

	// 按限制值降序分组
	public static Map groupByKey(List recordList){
		// The reverse-order TreeMap puts higher limits first, e.g. limits 5, 10, 5 give {10:[b],
		// 5:[a, c]}, and entries keep their input order within each group. Each element must be a
		// TaskEntry with a non-null limit.
		Map map = new TreeMap(Collections.reverseOrder());
		for (Object n : recordList) {
			BaseTaskController.TaskEntry taskEntry = (BaseTaskController.TaskEntry)n;
			Integer limit = taskEntry.getIdConfigLimit();
			List errIdsOfLimit = (List) map.get(limit);
			if (errIdsOfLimit == null) {
				errIdsOfLimit = new ArrayList();
				map.put(limit, errIdsOfLimit);
			}
			errIdsOfLimit.add(taskEntry);
		}
		return map;
	}

}
