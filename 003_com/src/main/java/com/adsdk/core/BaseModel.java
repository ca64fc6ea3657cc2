/*
 * Empty abstract base whose only effect is making subclasses Serializable.
 */
package com.adsdk.core;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {

}
