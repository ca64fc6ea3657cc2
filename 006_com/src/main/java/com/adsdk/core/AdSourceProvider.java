/*
 * Contract for an ad source with a prepare step and a per-source priority lookup.
 */
package com.adsdk.core;

public interface AdSourceProvider {

    void prepare();

    int getPriority(String source);

}
