/*
 * Bundles a TagFilter and a RatioStageController into one session object and keeps them in step:
 * the tag methods update both, so the filter's enabled and disabled lists follow what the
 * controller was told was loaded or failed. It also holds a floor id and value, which count only
 * after activate sets active. Decisions come from the controller, fed with the session's tags or,
 * when none are set, the caller's tier tags. reset returns every part to its starting state.
 */
package com.adsdk.adapter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AdSessionState {
    public final TagFilter tagFilter = new TagFilter();
    public final RatioStageController cache = new RatioStageController();

    public boolean active = false;
    public String floorId;
    public float floorValue;

    public void reset() {
        cache.reset();
        tagFilter.clear();
        active = false;
        floorId = null;
        floorValue = 0;
    }

    /**
     * Replacing the tags also empties the enabled and disabled lists, and then the controller
     * starts a new stage-2 round.
     */
    public void setTags(List tags) {
        tagFilter.replaceTags(tags);
        cache.startStage2Round();
    }

    public boolean hasAds() {
        return cache.isInStage2Round();
    }

    /**
     * Needs both a running round and membership in the tag list, so a tag that is enabled but not
     * in the tag list is refused.
     */
    public boolean canShow(String tag) {
        return cache.isInStage2Round() && tagFilter.containsTag(tag);
    }

    public void addCachedAd(String tag, float revenue, long timestamp) {
        tagFilter.enable(tag);
        cache.recordLoaded(tag, revenue, timestamp);
    }

    /**
     * Adds the tag to the disabled list, but it stays in the enabled list if it was there, so it
     * can sit in both.
     */
    public void removeAd(String tag) {
        tagFilter.disable(tag);
        cache.recordFailed(tag);
    }

    /**
     * Runs only for a tag not yet enabled. The tag is recorded with the floor as its revenue and
     * timestamp 0, so an already enabled tag keeps its earlier record.
     */
    public void ensureAd(String tag, float floor) {
        if (!tagFilter.getEnabledTags().contains(tag)) {
            tagFilter.enable(tag);
            cache.recordLoaded(tag, floor, 0L);
        }
    }

    public void enableTag(String tag) {
        tagFilter.enable(tag);
    }

    /**
     * An empty tag list falls back to tierTags, so a session without setTags still gets a decision
     * over the caller's tiers.
     */
    public RatioStageController.StageDecision pollAd(List tierTags, RatioStageController.PriceLookup fallback, long timeoutMs, int tierLimit, int maxTiers, float maxRatio) {
        List enabledTags = tagFilter.isTagsEmpty() ? tierTags : tagFilter.getTags();
        return cache.decide(enabledTags, fallback, timeoutMs, tierLimit, maxTiers, maxRatio);
    }

    /**
     * Passes the floor value to the controller too; a later setFloorValue changes only this
     * object's copy.
     */
    public void activate(String floorId, float floorValue) {
        active = true;
        this.floorId = floorId;
        this.floorValue = floorValue;
        cache.setFloor(floorValue);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Gives false before activate has been called, even if id equals floorId.
     */
    public boolean isFloorId(String id) {
        return active && !TextUtils.isEmpty(id) && id.equals(floorId);
    }

    public boolean isTagAllowed(String tag) {
        return tagFilter.containsTag(tag);
    }

    public boolean isCacheFull() {
        return cache.isFilled();
    }

    public String getFloorId() {
        return floorId;
    }

    public float getFloorValue() {
        return floorValue;
    }

    public void setFloorValue(float value) {
        floorValue = value;
    }

    /**
     * Uses the same tag fallback as pollAd, but asks the controller for a decision at the given
     * timestamp and has no maxTiers argument.
     */
    public RatioStageController.StageDecision pollAdAt(long timestamp, List tierTags, RatioStageController.PriceLookup fallback, long timeoutMs, int tierLimit, float maxRatio) {
        List enabledTags = tagFilter.isTagsEmpty() ? tierTags : tagFilter.getTags();
        return cache.decideAt(timestamp, enabledTags, fallback, timeoutMs, tierLimit, maxRatio);
    }

    public RatioStageController.StageDecision peekAd() {
        return cache.peekDecision();
    }

    public boolean hasEnabledAndDisabled() {
        return tagFilter.hasEnabled() && tagFilter.hasDisabled();
    }

    public List getEnabledTags() {
        return tagFilter.getEnabledTags();
    }

    public List getDisabledTags() {
        return tagFilter.getDisabledTags();
    }

    public boolean isInList(String id, List list) {
        return !TextUtils.isEmpty(id) && list.contains(id);
    }

    /**
     * Checks in order: the active floor id gets floorValue, an id in blockList gets 0, and any
     * other id gets floor if it is non-negative, else fallbackFloor. Example: an unlisted id with
     * floor -1 and fallback 0.5 gives 0.5.
     */
    public float resolveFloor(String id, List blockList, float floor, float fallbackFloor) {
        if (isFloorId(id)) {
            return floorValue;
        }
        if (isInList(id, blockList)) {
            return 0f;
        }
        return floor >= 0f ? floor : fallbackFloor;
    }

    /**
     * Returns the given list itself unless id is the active floor id and is missing from it. In
     * that case it returns a new copy with id appended and leaves the input unchanged.
     */
    public List withTag(String id, List tags) {
        if (!isFloorId(id) || tags.contains(id)) {
            return tags;
        }
        List newList = new ArrayList(tags);
        newList.add(id);
        return newList;
    }
}
