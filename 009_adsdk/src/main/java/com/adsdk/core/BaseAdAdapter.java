/*
 * Abstract AdEventListener base that adds no members, so subclasses supply all of the listener's
 * behaviour.
 */
package com.adsdk.core;

public abstract class BaseAdAdapter implements AdEventListener {

}
