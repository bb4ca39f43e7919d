/* Stands in for the host platform's API: the values a configuration property may take. */
package com.dalvaza.config.bean;

public @interface EnumFieldType {
    PossibleValueType[] possibleValue();
}
