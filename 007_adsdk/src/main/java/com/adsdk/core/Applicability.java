/*
 * Three-valued enum; getAll returns a new array of all three constants.
 */
package com.adsdk.core;

public enum Applicability {

    UNKNOWN,
    APPLIES,
    DOES_NOT_APPLY;


    public static Applicability[] getAll() {return new Applicability[]{UNKNOWN, APPLIES, DOES_NOT_APPLY};}


}
