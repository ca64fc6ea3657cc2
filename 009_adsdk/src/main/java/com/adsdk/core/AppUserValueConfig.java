/*
 * A mutable holder for user-value settings. UserValueManager2 reads its order, version, function,
 * factor, duration, quantity and summary and copies them into UserValueStore. The fields are
 * public and also have accessors.
 */
package com.adsdk.core;

public class AppUserValueConfig {

    public String order;
    public String duration;
    public String quantity;
    /**
     * Kept as a double here. UserValueManager2 turns it into a string with String.valueOf before
     * storing it.
     */
    public double summary;
    /**
     * Kept as an int. UserValueManager2 widens it to double and then stores it as a float.
     */
    public int factor;
    public String version;
    public String function;

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setSummary(double summary) {
        this.summary = summary;
    }

    public void setFactor(int factor) {
        this.factor = factor;
    }

    public int getFactor() {
        return factor;
    }

    /**
     * The parameter is named order, but its value goes into function.
     */
    public void setFunction(String order) {
        this.function = order;
    }

    public String getFunction() {
        return function;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getOrder() {
        return this.order;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getQuantity() {
        return this.quantity;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public double getSummary() {
        return summary;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Only order and function get an explicit null guard. The other fields are concatenated
        // directly and print as "null" when unset.
        return "AppUserValueConfig{" +
                "order=" + (order != null ? order.toString() : "null") +
                ", duration='" + duration + '\'' +
                ", quantity='" + quantity + '\'' +
                ", summary=" + summary +
                ", factor=" + factor +
                ", version=" + version +
                ", function=" + (function != null ? function.toString() : "null") +
                '}';
    }
}
