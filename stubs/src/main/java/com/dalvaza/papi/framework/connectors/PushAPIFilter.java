/* Stands in for the host platform's API: a PushAPI that the host places in a push chain. */
package com.dalvaza.papi.framework.connectors;

public interface PushAPIFilter {
}
