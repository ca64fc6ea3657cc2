package com.adsdk.core;

/**
 * Holds only a static check; declared abstract so it is not instantiated directly.
 */
public abstract class NullGuard {

  /**
   * Throws {@link ClassCastException} if the given object is not {@code null}.
   *
   * @param o an object to check whether it is {@code null} or not.
   */
  public static void requireNull(Object o) {
    if (null != o)
      throw new ClassCastException();
  }
}
