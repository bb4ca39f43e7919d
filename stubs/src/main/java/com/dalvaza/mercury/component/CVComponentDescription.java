/* Stands in for the host platform's API: a component's description. */
package com.dalvaza.mercury.component;

public @interface CVComponentDescription {
    String value();
}
