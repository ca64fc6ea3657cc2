/*
 * Checks whether a config key is one of five fixed names. The outer method only delegates to the
 * nested Validator, matching is case-sensitive, and null gives false.
 */
package com.adsdk.core;

public abstract class ConfigKeyValidator {
    
     public static boolean isSupportedKey(String key) {
        return Validator.isSupportedKey(key);
    }
    
    public abstract static class Validator {
         public static boolean isSupportedKey(String key) {
            return "installDay".equals(key) ||
                   "installHour".equals(key) ||
                   "gameCore".equals(key) ||
                   "memoryControl".equals(key) ||
                   "custom".equals(key);
        }
    }
}
