package com.adsdk.adapter;

import com.adsdk.core.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Two-stage controller for explore ratios.
 *
 * This class keeps track of bids/prices within a round.
 */
public class RatioStageController {
    public static interface PriceLookup {
        float lookup(String segmentKey);
    }

    public static class StageDecision {
        public final boolean active;        // decided at all
        public final float floor;           // floor to reload with
        public final boolean stage2;        // whether stage2 is active now

        public StageDecision(boolean active, float floor, boolean stage2) {
            this.active = active;
            this.floor = floor;
            this.stage2 = stage2;
        }

        public static StageDecision none() {
            return new StageDecision(false, 0f, false);
        }

        public static StageDecision of(float floor, boolean stage2) {
            return new StageDecision(true, floor, stage2);
        }
    }

    //region Fields
    public float currentFloor = 0f;
    /**
     * Stays -1 until a decide method sets it; reset() does not clear it.
     */
    public float lastPrice = -1f;

    public boolean inStage2 = false;

    public final List<String> prices = new ArrayList<>();
    public final List<String> bidIds = new ArrayList<>();

    public float maxPrice = -1f;
    public long expireTime = Long.MAX_VALUE;
    public boolean filled = false;

    public int stepIndex = 0;
    public int maxSteps = 0;

    //region Lifecycle
    public void reset() {
        AdLog.debug("reset ");
        inStage2 = false;
        prices.clear();
        bidIds.clear();
        maxPrice = -1f;
        expireTime = Long.MAX_VALUE;
        filled = false;
        currentFloor = 0f;
        stepIndex = 0;
        maxSteps = 0;
    }

    /**
     * Start a new round. Clears tracked prices/bids/result.
     */
    public void startStage2Round() {
        AdLog.debug("startStage2Round ");
        inStage2 = true;
        filled = false;
        prices.clear();
        bidIds.clear();
        maxPrice = -1f;
        expireTime = Long.MAX_VALUE;
    }
    //endregion

    public boolean isInStage2Round() {
        AdLog.debug("isInStage2Round " + inStage2);
        return inStage2;
    }

    //region State
    public boolean isFilled() {
        return filled;
    }

    //region Tracking
    public void setFloor(float floor) {
        // Clamped to at least 0.01; for example, 0 becomes 0.01.
        currentFloor = Math.max(0.01f, floor);
    }

    /**
     * Track a bid candidate for stage-1 computations.
     */
    public void addBid(String bidId, float price, long expireTime) {
        bidIds.add(bidId);
        // Only the highest bid's expire time is kept, and on a tie the earlier bid wins. A
        // negative expireTime means it never expires.
        if (price > this.maxPrice) {
            this.maxPrice = price;
            this.expireTime = expireTime < 0 ? Long.MAX_VALUE : expireTime;
        }
    }

    public void addPriceKey(String key) {
        prices.add(key);
    }
    //endregion

    /**
     * Decides the first-round reload floor from the tracked bids or price keys.
     *
     * @param priceKeys     keys whose prices are looked up
     * @param priceLookup   price source
     * @param now           compared with the best bid's expire time
     * @param maxSteps1     step limit when a bid was tracked
     * @param stage2MaxStep step limit when no bid was tracked
     * @param floor         floor to use; a negative value falls back to the best bid price
     * @return StageDecision
     */
    public StageDecision decideFirstRound(List<String> priceKeys,
                                          PriceLookup priceLookup,
                                          long now,
                                          int maxSteps1,
                                          int stage2MaxStep,
                                          float floor) {
        inStage2 = false;

        if (!bidIds.isEmpty()) {
            // A negative floor falls back to maxPrice, the highest tracked bid.
            lastPrice = floor >= 0 ? floor : maxPrice;
            // With bids tracked, a reload is decided only after the best bid has expired.
            if (expireTime < now) {
                float newFloor = computeMidFloor(lastPrice, priceKeys, priceLookup);
                return makeDecision(true, newFloor, maxSteps1);
            }
            return StageDecision.none();
        }

        // Without bids, waits until at least as many price keys are tracked as requested. Only the
        // counts are compared.
        if (prices.size() < priceKeys.size()) {
            return StageDecision.none();
        }

        float minPrice = Float.MAX_VALUE;
        for (String key : priceKeys) {
            minPrice = Math.min(minPrice, priceLookup.lookup(key));
        }

        // An empty priceKeys list leaves minPrice at MAX_VALUE, and no decision is made.
        if (minPrice == Float.MAX_VALUE) {
            return StageDecision.none();
        }

        // For example, a lowest price of 0.8 gives floor 0.4, and 0.015 gives 0.01.
        float newFloor = Math.max(0.01f, minPrice * 0.5f);
        return makeDecision(false, newFloor, stage2MaxStep);
    }


    /**
     * Stage-2 round control
     *
     * @param roundStart      compared with roundTimeBudget
     * @param priceKeys       keys whose prices are looked up
     * @param priceLookup     price source
     * @param roundTimeBudget limit for roundStart; 0 or less disables the check
     * @param stage2MaxStep   step limit for stage 2
     * @param floor           floor to use; a negative value falls back to the current floor
     * @return StageDecision
     */
    public StageDecision decideStage2Round(long roundStart,
                                           List<String> priceKeys,
                                           PriceLookup priceLookup,
                                           long roundTimeBudget,
                                           int stage2MaxStep,
                                           float floor) {
        lastPrice = floor >= 0 ? floor : currentFloor;

        if (filled) return StageDecision.none();
        // 基于轮次检查
        if (roundTimeBudget > 0 && roundStart >= roundTimeBudget) {
            return StageDecision.none();
        }

        // filled is set before the step check, so a second call returns none even when maxSteps is
        // 0.
        filled = true;
        stepIndex = 0;
        maxSteps = Math.max(0, stage2MaxStep);
        if (maxSteps <= 0 || stepIndex >= maxSteps) {
            return StageDecision.none();
        }
        float newFloor = computeMidFloor(lastPrice, priceKeys, priceLookup);
        currentFloor = newFloor;
        stepIndex++;
        return StageDecision.of(newFloor, true);
    }

    //region Decision
    public StageDecision nextStep() {
        // Each call moves one step, and no floor is given once stepIndex reaches maxSteps.
        if (stepIndex >= maxSteps) return StageDecision.none();

        float newFloor;
        if (filled) {
            // Moves halfway toward lastPrice; for example, lastPrice 2.0 and floor 1.0 give 1.5,
            // then 1.75.
            float c = (lastPrice + currentFloor) * 0.5f;
            newFloor = Math.max(0.01f, c);
            currentFloor = newFloor;
            stepIndex++;
            return StageDecision.of(newFloor, true);
        } else {
            // Halves the floor each step, as in 0.4, 0.2, 0.1, never below 0.01.
            newFloor = Math.max(0.01f, currentFloor * 0.5f);
            currentFloor = newFloor;
            stepIndex++;
            return StageDecision.of(newFloor, false);
        }
    }
    //endregion

    public final StageDecision makeDecision(boolean filled, float floor, int maxSteps) {
        this.filled = filled;
        this.maxSteps = Math.max(0, maxSteps);
        if (this.maxSteps <= 0) {
            stepIndex = 0;
            return StageDecision.none();
        }

        // The floor returned here counts as step 1, so nextStep gives at most maxSteps - 1 more
        // floors.
        stepIndex = 1;
        currentFloor = Math.max(0.01f, floor);
        return StageDecision.of(currentFloor, filled);
    }

    /**
     * Returns the midpoint between base and the lowest price above it. For base 1.0 and prices
     * 0.5, 1.6 and 3.0 this gives 1.3; with no price above base it gives base * 1.5.
     */
    public final float computeMidFloor(float base, List<String> priceKeys, PriceLookup priceLookup) {
        List<Float> sortedPrices = new ArrayList<>();
        for (String k : priceKeys) {
            sortedPrices.add(priceLookup.lookup(k));
        }

        Collections.sort(sortedPrices);
        for (Float p : sortedPrices) {
            if (p > base) {
                return (p + base) * 0.5f;
            }
        }
        return base * 1.5f;
    }
}
