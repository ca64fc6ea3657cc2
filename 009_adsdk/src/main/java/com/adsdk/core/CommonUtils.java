/*
 * Static integer and date helpers. They parse a comma list of positive integers, search int arrays
 * linearly or by halving, count calendar days between two instants, and test whether a string
 * looks like a decimal number. binarySearch and upperBound assume the array is sorted ascending.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 工具类，用于处理常见的操作
 */
public abstract class CommonUtils {

    /**
     * 解析逗号分隔的整数字符串，并返回对应的整数数组。
     */
    public static int[] parseIntArray(String commaSeparated) {
        // 空字符串检查
        if (commaSeparated == null || commaSeparated.isEmpty()) {
            return new int[0];
        }

        // Blank pieces are skipped after trimming, so "3,,5" and " 3 , 5 " both give [3, 5].
        String[] parts = commaSeparated.split(",");
        List resultList = new ArrayList();

        try {
            String[] arr1 = parts;
            int length = parts.length;

            for (int i = 0; i < length; ++i) {
                String str = arr1[i];

                if (!str.trim().isEmpty()) {
                    int value = Integer.parseInt(str.trim());

                    // 检查数字是否有效（大于0）
                    if (value <= 0) {
                        // Any zero or negative entry rejects the whole input: "3,0,5" returns an
                        // empty array, not [3, 5].
                        return new int[0];
                    }

                    resultList.add(value);
                }
            }
        } catch (NumberFormatException ex) {
            // A piece that is not an integer, such as "x" in "3,x", or one beyond int range also
            // yields an empty array.
            return new int[0];
        }

        int[] result = new int[resultList.size()];

        for (int i = 0; i < resultList.size(); ++i) {
            result[i] = (Integer) resultList.get(i);
        }

        return result;
    }

    /**
     * Returns the first matching index, or -1 for a null array or when there is no match.
     */
    public static int indexOf(int[] arr, int value) {
        if (arr == null) {
            return -1;
        }
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) {
                return i;
            }
        }

        return -1;
    }

    public static int daysBetween(long start, long end) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(start);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(end);
        int startYear = startCal.get(Calendar.YEAR);
        int startMonth = startCal.get(Calendar.MONTH);
        int startDay = startCal.get(Calendar.DAY_OF_MONTH);
        int endYear = endCal.get(Calendar.YEAR);
        int endMonth = endCal.get(Calendar.MONTH);
        int endDay = endCal.get(Calendar.DAY_OF_MONTH);
        // clear() and then set(year, month, day) drop the time of day, so both instants become
        // local midnight in the default time zone.
        startCal.clear();
        startCal.set(startYear, startMonth, startDay);
        endCal.clear();
        endCal.set(endYear, endMonth, endDay);
        long diffMillis = endCal.getTimeInMillis() - startCal.getTimeInMillis();

        // Rounding absorbs 23- or 25-hour days across daylight-saving changes. For example, 23:00
        // to 01:00 the next day gives 1. The result is negative when end is earlier than start.
        return (int) Math.round((double) diffMillis / (1000L * 60L * 60L * 24L));
    }

    public static boolean isNumeric(String str) {
        if (str != null && !str.trim().isEmpty()) {
            // Accepts an optional sign, optional digits, an optional dot, at least one digit and
            // an optional exponent. "-1.5e3" and ".5" pass; "5." and " 12" fail, because trim is
            // used only for the emptiness check.
            String numericRegex = "^[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?$";
            return str.matches(numericRegex);
        }

        return false;
    }

    /**
     * Returns -1 when the value is absent. With duplicates, it returns whichever matching index
     * the halving reaches first; for [3,3,3] and 3 that is 1.
     */
    public static int binarySearch(int[] arr, int value) {
        int left = 0;
        int right = arr.length - 1;

        while (left <= right) {
            // Computing left + (right - left) / 2 avoids the int overflow that left + right could
            // hit.
            int mid = left + (right - left) / 2;

            if (arr[mid] == value) {
                return mid;
            }

            if (arr[mid] < value) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }

        return -1;
    }

    /**
     * Returns the first index whose element is greater than value, or arr.length if there is none.
     * For [1,3,3,7], value 3 gives 3, value 0 gives 0 and value 9 gives 4.
     */
    public static int upperBound(int[] arr, int value) {
        int left = 0;
        int right = arr.length;

        while (left < right) {
            int mid = left + (right - left) / 2;

            if (arr[mid] <= value) {
                left = mid + 1;
            } else {
                right = mid;
            }
        }

        return left;
    }
}
