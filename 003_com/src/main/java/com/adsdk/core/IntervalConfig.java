/*
 * Holds three int settings for spacing ad displays (minimum interval time, interval type and
 * group), each defaulting to 0, with public fields alongside plain getters and setters.
 */
package com.adsdk.core;

/**
 * 广告显示间隔控制配置
 */
public class IntervalConfig {
    /**
     * 广告间最小间隔时间
     */
    public int intervalTime;

    /**
     * 广告间隔类型
     */
    public int intervalType;

    /**
     * 分组
     */
    public int group;

    // Getters and Setters
    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public int getIntervalType() {
        return intervalType;
    }

    public void setIntervalType(int intervalType) {
        this.intervalType = intervalType;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    /**
     * Prints all three fields, e.g. IntervalConfig{intervalTime=30, intervalType=1, group=2}.
     */
    @Override
    public String toString() {
        return "IntervalConfig{" +
                "intervalTime=" + intervalTime +
                ", intervalType=" + intervalType +
                ", group=" + group +
                '}';
    }
}
