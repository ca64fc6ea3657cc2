/*
 * An immutable record that pairs a name, an untyped value, a label and an integer priority,
 * readable both as public final fields and through getters.
 */
package com.adsdk.core;

import java.util.Locale;

public class AdPriorityEntry {
    public final String name;
    public final Object value;
    public final String label;
    public final int priority;

    public AdPriorityEntry(String name, Object value, String label, int priority) {
        this.name = name;
        this.value = value;
        this.label = label;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // Output order is name, label, value, for example "a b 3 (priority=1)"; Locale.ENGLISH
        // keeps the number format fixed.
        return String.format(Locale.ENGLISH,"%s %s %s (priority=%d)",name, label, value, priority);
    }
}
