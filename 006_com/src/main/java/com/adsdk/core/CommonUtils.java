/*
 * Static helpers for the ad SDK: parseIntArray turns comma-separated text into positive ints,
 * indexOf and searchInsertPosition look up ints in arrays, and daysBetween counts calendar days
 * between two epoch-millisecond instants in the default time zone. The methods share no state.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class CommonUtils {

    /**
     * Blank pieces are skipped, but any non-numeric or non-positive piece makes the whole result
     * empty; for example "3, 5,,7" gives [3, 5, 7] while "3,0,7" gives [].
     */
    public static int[] parseIntArray(String frequencyLayer) {
        if (frequencyLayer == null || frequencyLayer.isEmpty()) {
            return new int[]{};
        }

        String[] strArr = frequencyLayer.split(",");
        List<Integer> list = new ArrayList<>();
        try {
            for (String str : strArr) {
                if (!str.trim().isEmpty()) {
                    int frequency = Integer.parseInt(str.trim());
                    if (frequency <= 0) {
                        return new int[]{};
                    }
                    list.add(frequency);
                }
            }
        } catch (NumberFormatException e) {
            return new int[]{};
        }

        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Returns the index of the first match, or -1 when the array is null or lacks the key.
     */
    public static int indexOf(int[] array, int key) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Expects nums sorted ascending and returns the index of target, or the index where it would
     * be inserted. For [1, 3, 5] and 4: mid 1 holds 3, so left becomes 2 and last 1; mid 2 holds
     * 5, so right becomes 1; the result is 2.
     */
    public static int searchInsertPosition(int[] nums, int target) {
        if (nums == null || nums.length == 0) {
            return 0;
        }
        int left = 0;
        int right = nums.length - 1;
        int last = -1; // 存储最后一个比target小的值下标，方便后面插入
        while (left <= right) {
            int mid = left + (right - left) / 2;
            if (nums[mid] == target) {
                return mid;
            } else if (nums[mid] < target) {
                left = mid + 1;
                last = mid;
            } else {
                right = mid - 1;
            }
        }
        return last + 1;
    }

    /**
     * Both instants are cut to local midnight before subtracting, so 23:00 one day and 01:00 the
     * next give 1; the result is negative when timestamp2 falls on an earlier day.
     */
    public static int daysBetween(long timestamp1, long timestamp2) {

        // 将时间戳1和时间戳2转换为Calendar对象
        Calendar date1 = Calendar.getInstance();
        date1.setTimeInMillis(timestamp1);

        Calendar date2 = Calendar.getInstance();
        date2.setTimeInMillis(timestamp2);

        // 获取年、月、日
        int year1 = date1.get(Calendar.YEAR);
        int month1 = date1.get(Calendar.MONTH);
        int day1 = date1.get(Calendar.DAY_OF_MONTH);

        int year2 = date2.get(Calendar.YEAR);
        int month2 = date2.get(Calendar.MONTH);
        int day2 = date2.get(Calendar.DAY_OF_MONTH);

        // 设置日期的时间为午夜
        date1.clear();
        date1.set(year1, month1, day1);

        date2.clear();
        date2.set(year2, month2, day2);

        // 计算两个日期之间的毫秒数差异
        long millis1 = date1.getTimeInMillis();
        long millis2 = date2.getTimeInMillis();
        long diffMillis = millis2 - millis1;

        // 将毫秒数差异转换为天数
        long diffDays = Math.round((double) diffMillis / (1000 * 60 * 60 * 24));
        // 返回差异的天数
        return (int) diffDays;
    }

}
