/* Stands in for the host platform's API: one value a configuration property may take. */
package com.dalvaza.config.bean;

public @interface PossibleValueType {
    String value();

    String description();
}
