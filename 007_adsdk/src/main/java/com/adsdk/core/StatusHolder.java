/*
 * Mutable holder for an Applicability value that starts as UNKNOWN.
 */
package com.adsdk.core;

public class StatusHolder {

  public Applicability status = Applicability.UNKNOWN;

  public void setStatus(Applicability status) {
    this.status = status;
  }
}
