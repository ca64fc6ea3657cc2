/*
 * Immutable record of a name, an untyped value, a label and an integer priority, readable through
 * the public final fields or the matching getters.
 */
package com.adsdk.core;

import java.util.Locale;

public class AdNetworkEntry {
    public final String name;
    public final Object value;
    public final String label;
    public final int priority; // 优先级

    // 构造函数，传入优先级
    public AdNetworkEntry(String name, Object value, String label, int priority) {
        this.name = name;
        this.value = value;
        this.label = label;
        this.priority = priority;
    }

    // 获取渠道名称
    public String getName() {
        return name;
    }

    // 获取值
    public Object getValue() {
        return value;
    }

    // 获取标签
    public String getLabel() {
        return label;
    }

    // 获取优先级
    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // Prints "name label value (priority=N)". Locale.ENGLISH keeps the number in ASCII digits
        // whatever the device locale is, and a null value or label prints as "null".
        return String.format(Locale.ENGLISH, "%s %s %s (priority=%d)", name, label, value, priority);
    }
}
