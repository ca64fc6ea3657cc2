/*
 * Keeps three tag lists: configured tags, enabled tags and disabled tags. The enable and disable
 * methods keep duplicates out of the last two. The getters return read-only views that still show
 * later changes, though the public fields themselves stay mutable.
 */
package com.adsdk.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagFilter {
    public final List tags = new ArrayList<>();
    public final List enabledTags = new ArrayList<>();
    public final List disabledTags = new ArrayList<>();

    public void clear() {
        tags.clear();
        enabledTags.clear();
        disabledTags.clear();
    }

    /**
     * Always empties the enabled and disabled lists too. A null or empty list leaves all three
     * empty.
     */
    public void replaceTags(List newTags) {
        clear();
        if (newTags == null || newTags.isEmpty()) {
            return;
        }
        tags.addAll(newTags);
    }

    public boolean containsTag(String tag) {
        return tags.contains(tag);
    }

    /**
     * Enabling also moves the tag out of the disabled list.
     */
    public void enable(String tag) {
        if (!enabledTags.contains(tag)) {
            enabledTags.add(tag);
        }
        disabledTags.remove(tag);
    }

    /**
     * Disabling does not remove the tag from the enabled list, so one tag can be in both.
     */
    public void disable(String tag) {
        if (!disabledTags.contains(tag)) {
            disabledTags.add(tag);
        }
    }

    public boolean hasEnabled() {
        return !enabledTags.isEmpty();
    }

    public boolean hasDisabled() {
        return !disabledTags.isEmpty();
    }

    public boolean isTagsEmpty() {
        return tags.isEmpty();
    }

    public List getTags() {
        return Collections.unmodifiableList(tags);
    }

    public List getEnabledTags() {
        return Collections.unmodifiableList(enabledTags);
    }

    public List getDisabledTags() {
        return Collections.unmodifiableList(disabledTags);
    }
}
