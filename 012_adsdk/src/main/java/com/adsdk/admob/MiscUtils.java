/*
 * Small static helpers for parsing a comma-separated list of positive integers, for linear and
 * binary searches over int arrays, and for counting calendar days between two timestamps in the
 * default time zone.
 */
package com.adsdk.admob;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * <p>
 * Misc Utils
 */

public abstract class MiscUtils {
    /**
     * All-or-nothing parse: blank entries are skipped, but any non-positive or non-numeric entry
     * empties the whole result. "3, ,7" gives [3, 7], while "3,0" or "3,x" gives [].
     */
    public static int[] parseIntList(String input) {
        if (input == null || input.isEmpty()) {
            return new int[0];
        }

        String[] parts = input.split(",");
        List<Integer> list = new ArrayList<>();
        try {
            for (String part : parts) {
                if (!part.trim().isEmpty()) {
                    int value = Integer.parseInt(part.trim());
                    if (value <= 0) {
                        return new int[0];
                    }
                    list.add(value);
                }
            }
        } catch (NumberFormatException e) {
            return new int[0];
        }

        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static int indexOfValue(int[] arr, int target) {
        if (arr == null) return -1;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Expects ascending order and returns the index of an equal element, or else the insertion
     * point. insertionIndex holds the last mid found smaller than value: for [10, 20, 30] and 25
     * it ends at 1 and the result is 2, and for 5 it stays -1, giving 0.
     */
    public static int binarySearchPosition(int[] sortedArray, int value) {
        if (sortedArray == null || sortedArray.length == 0) {
            return 0;
        }
        int low = 0;
        int high = sortedArray.length - 1;
        int insertionIndex = -1;
        while (low <= high) {
            int mid = low + (high - low) / 2;
            if (sortedArray[mid] == value) {
                return mid;
            } else if (sortedArray[mid] < value) {
                low = mid + 1;
                insertionIndex = mid;
            } else {
                high = mid - 1;
            }
        }
        return insertionIndex + 1;
    }

    public static int daysBetween(long dateInMilliseconds1, long dateInMilliseconds2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(dateInMilliseconds1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(dateInMilliseconds2);

        int year1 = cal1.get(Calendar.YEAR);
        int month1 = cal1.get(Calendar.MONTH);
        int day1 = cal1.get(Calendar.DAY_OF_MONTH);

        int year2 = cal2.get(Calendar.YEAR);
        int month2 = cal2.get(Calendar.MONTH);
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);

        cal1.clear();
        cal1.set(year1, month1, day1);

        cal2.clear();
        cal2.set(year2, month2, day2);

        // Dividing by a double day length and rounding absorbs 23- or 25-hour days across DST. The
        // result is negative when the second timestamp's date is earlier.
        return (int)Math.round((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / 86400000.0);
    }
}
