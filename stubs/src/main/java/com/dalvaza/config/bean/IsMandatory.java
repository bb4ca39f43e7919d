/* Stands in for the host platform's API: whether a configuration property must be set. */
package com.dalvaza.config.bean;

public @interface IsMandatory {
    boolean value() default true;
}
