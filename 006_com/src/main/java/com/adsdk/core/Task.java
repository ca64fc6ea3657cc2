/*
 * Single-method contract for a unit of work run through execute().
 */
package com.adsdk.core;

public interface Task {
    void execute();
}
