/* Stands in for the host platform's API: a configuration property's description. */
package com.dalvaza.config.bean;

public @interface PropertyDescription {
    String value();
}
