/*
 * Mutable bean of user-value settings: five strings, a double summary and an int factor, with
 * plain accessors and a toString for logging.
 */
package com.adsdk.core;

public class AppUserValueConfig {
    public String order;
    public String duration;
    public String quantity;
    /**
     * Primitive, so it reads 0.0 until set and can never be null, unlike the string fields.
     */
    public double summary;
    /**
     * Primitive int that defaults to 0 when never set; the setter accepts any value, including
     * negatives.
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

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public double getSummary() {
        return summary;
    }

    public void setSummary(double summary) {
        this.summary = summary;
    }

    public int getFactor() {
        return factor;
    }

    public void setFactor(int factor) {
        this.factor = factor;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    @Override
    public String toString() {
        // order and function are null-checked before toString(); duration, quantity and version
        // are concatenated directly, which also prints "null" when they are unset.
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
