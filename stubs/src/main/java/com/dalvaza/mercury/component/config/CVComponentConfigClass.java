/* Stands in for the host platform's API: the configuration class of a component. */
package com.dalvaza.mercury.component.config;

public @interface CVComponentConfigClass {
    Class<?> configClass();
}
