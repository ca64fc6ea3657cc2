/*
 * Single-action callback: implementers put the work to run in perform.
 */
package com.adsdk.adapter;

public interface Performable {
    void perform();
}
