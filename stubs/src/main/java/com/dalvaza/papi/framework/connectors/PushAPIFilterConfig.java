/* Stands in for the host platform's API: the configuration of a PushAPI filter. */
package com.dalvaza.papi.framework.connectors;

public interface PushAPIFilterConfig {

    /** Holds the name of the class the host creates for this configuration. */
    class DefaultImpl implements PushAPIFilterConfig {
        private String componentClassName;

        public void setComponentClassName(String componentClassName) {
            this.componentClassName = componentClassName;
        }
    }
}
