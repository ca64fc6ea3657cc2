/*
 * Independent static helpers: parsing comma-separated positive integers, index and insertion-point
 * searches over int arrays, a weight-based lookup over WaterfallEntry lists, calendar-day
 * differences, division that yields 0 when the divisor is zero, and a numeric-string check.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class PeriodParser {
  /**
   * All or nothing: blank segments are skipped, but any non-integer or value <= 0 yields an empty
   * array. For example "1, ,3" gives [1,3], while "1,0,3" and "1,a" give []. Order and duplicates
   * are kept.
   */
  public static int[] parseIntArray(String str) {
    if (str == null || str.isEmpty()) {
      return new int[0];
    }
    String[] parts = str.split(",");
    List<Integer> periods = new ArrayList<>();
    try {
      for(String part : parts) {
        if (!part.trim().isEmpty()) {
          int period = Integer.parseInt(part.trim());
          if (period <= 0) {
            return new int[0];
          }
          periods.add(period);
        }
      }
    } catch (NumberFormatException e) {
      return new int[0];
    }
    int[] array = new int[periods.size()];
    for (int i = 0; i < periods.size(); i++) {
      array[i] = periods.get(i);
    }

    return array;
  }

  /**
   * Linear scan that returns the first match; it works on unsorted input too.
   */
  public static int indexOf(int[] sortedPeriod, int value) {
    if (sortedPeriod == null) {
      return -1;
    }
    for(int i = 0; i < sortedPeriod.length; i++) {
      if (sortedPeriod[i] == value) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Needs entries sorted by ascending weight. The binary search finds the first weight >= the
   * given weight. With weights 1,5,10 and values 100,200,300, weight 5 gives 200, weight 7 gives
   * 200 from the entry before, weight 0.5 gives 0 and weight 12 gives 300. An empty list gives 0.
   */
  public static int lookupValue(List<WaterfallEntry> waterfall, float weight) {
    if (waterfall.isEmpty()) {
      return 0;
    }

    int index = -1;
    int low = 0;
    int high = waterfall.size() - 1;
    while (low <= high) {
      int mid = low + (high - low) / 2;
      if (waterfall.get(mid).getWeight() < weight) {
        low = mid + 1;
      } else {
        index = mid;
        high = mid - 1;
      }
    }

    if (index == -1) {
      return waterfall.get(waterfall.size() - 1).getValue();
    } else if (waterfall.get(index).getWeight() == weight) {
      return waterfall.get(index).getValue();
    } else {
      if (index == 0) {
        return 0;
      }
      return waterfall.get(index - 1).getValue();
    }
  }

  /**
   * Returns the target's index when found, otherwise the count of smaller elements. With [2,4,8],
   * target 5 gives 2, 1 gives 0 and 9 gives 3. Null or empty gives 0, and with duplicates any
   * matching index may be returned.
   */
  public static int insertionPoint(int[] sortedArray, int target) {
    if (sortedArray == null || sortedArray.length == 0) {
      return 0;
    }
    int index = -1;
    int low = 0;
    int high = sortedArray.length - 1;

    while (low <= high) {
      int mid = low + (high - low) / 2;
      if (sortedArray[mid] < target) {
        low = mid + 1;
        index = mid;
      } else if (sortedArray[mid] == target) {
        return mid;
      } else {
        high = mid - 1;
      }
    }

    return index + 1;
  }

  /**
   * Both times are cut to local midnight in the default time zone and the difference is rounded,
   * so 23- or 25-hour DST days still count as one. For example 23:59 and 00:01 the next day give
   * 1; the result is negative when time2 is earlier.
   */
  public static int daysBetween(long time1, long time2) {
    Calendar calendar1 = Calendar.getInstance();
    calendar1.setTimeInMillis(time1);

    Calendar calendar2 = Calendar.getInstance();
    calendar2.setTimeInMillis(time2);

    int year1 = calendar1.get(Calendar.YEAR);
    int month1 = calendar1.get(Calendar.MONTH);
    int day1 = calendar1.get(Calendar.DAY_OF_MONTH);
    int year2 = calendar2.get(Calendar.YEAR);
    int month2 = calendar2.get(Calendar.MONTH);
    int day2 = calendar2.get(Calendar.DAY_OF_MONTH);

    calendar1.clear();
    calendar1.set(year1, month1, day1);
    calendar2.clear();
    calendar2.set(year2, month2, day2);

    long diffMillis = calendar2.getTimeInMillis() - calendar1.getTimeInMillis();
    return (int) Math.round(diffMillis / (double) (1000 * 60 * 60 * 24));
  }

  public static float safeDivide(float v1, int v2) {
    if (v2 == 0) {
      return 0;
    }
    return v1 / v2;
  }

  /**
   * The whole string must match with no surrounding spaces; ".5" and "-1.5e3" pass, "5." fails.
   */
  public static boolean isNumeric(String input) {
    String regex = "^[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?$";
    if (input == null || input.trim().isEmpty()) {
      return false;
    }

    return input.matches(regex);
  }
}
