/*
 * Single-method callback type: execute takes no arguments and returns nothing.
 */
package com.adsdk.core;

public interface Task {
    void execute();
}
