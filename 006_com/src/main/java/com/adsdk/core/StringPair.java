/*
 * Holds two public, mutable strings with getters; the constructor takes the first value, then the
 * second.
 */
package com.adsdk.core;

public class StringPair {

    public StringPair(String first, String second) {
        this.second = second;
        this.first = first;
    }
    public String getFirst() {
        return first;
    }
    public String getSecond() {
        return second;
    }
    public String first;
    public String second;
}
