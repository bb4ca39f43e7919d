/* Stands in for the host platform's API: the content of a part, read as a stream. */
package com.dalvaza.papi.helper;

import java.io.InputStream;

public interface ContentStream {
    /** Opens a fresh stream on the content at every call. */
    InputStream getStream();
}
