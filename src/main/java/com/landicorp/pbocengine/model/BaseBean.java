package com.landicorp.pbocengine.model;

import java.io.Serializable;

/**
 * Base of the data beans.
 */
public abstract class BaseBean implements Serializable {
}
