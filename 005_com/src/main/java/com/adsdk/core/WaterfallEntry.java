/*
 * Pairs a float weight with an int value; PeriodParser.lookupValue searches lists of these sorted
 * by weight.
 */
package com.adsdk.core;

public class WaterfallEntry {
  public float weight;
  public int value;

  public WaterfallEntry(float weight, int value) {
    this.weight = weight;
    this.value = value;
  }

  public float getWeight() {
    return weight;
  }

  public int getValue() {
    return value;
  }
}
