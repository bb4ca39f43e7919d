/* Stands in for the host platform's API: the configuration registry. */
package com.dalvaza.bee;

public interface IBeegistry {

    /** One value of a registry key. */
    class Entry<T> {
        public T value;
    }
}
