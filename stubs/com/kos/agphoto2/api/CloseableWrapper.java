// Stand-in for agphoto2's CloseableWrapper: runs code, then closes the given closeables.
package com.kos.agphoto2.api;

import java.util.concurrent.Callable;

public class CloseableWrapper {
    public static <T> T withCloseable(Callable<T> code, Closeable... closeables) {
        try {
            return code.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            for (Closeable c : closeables) {
                c.close();
            }
        }
    }
}
