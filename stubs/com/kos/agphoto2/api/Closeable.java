// Stand-in for agphoto2's Closeable: something CloseableWrapper.withCloseable closes after the code ran.
package com.kos.agphoto2.api;

public interface Closeable {
    void close();
}
