/*
 * Five named display states, with no data or behaviour attached.
 */
package com.adsdk.core;

public enum DisplayState {
  RUNNING,
  IDLE,
  SUCCESS,
  SHOW,
  SHOWING
}
