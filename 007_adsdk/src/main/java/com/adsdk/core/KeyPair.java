/*
 * Plain holder for one string key and its value, set by the constructor and read through the
 * getters.
 */
package com.adsdk.core;

public class KeyPair {
    public String value;
    public String key;

    public KeyPair(String  key, String value) {
        this.value = value;
        this.key =  key;
    }

    public String getKey() {
        return key;
    }
    public String getValue() {
        return value;
    }
}
