/*
 * Holds two public, mutable strings, first and second, exactly as given, nulls included.
 */
package com.adsdk.admob;

public class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

}
