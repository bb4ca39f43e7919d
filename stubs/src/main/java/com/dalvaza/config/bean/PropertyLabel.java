/* Stands in for the host platform's API: a configuration property's label. */
package com.dalvaza.config.bean;

public @interface PropertyLabel {
    String value();
}
