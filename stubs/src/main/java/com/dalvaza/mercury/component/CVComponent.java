/* Stands in for the host platform's API: a component the host creates. */
package com.dalvaza.mercury.component;

public interface CVComponent {
}
