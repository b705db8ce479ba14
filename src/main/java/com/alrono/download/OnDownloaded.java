package com.alrono.download;

import java.io.IOException;

public interface OnDownloaded {
    /**
     * Receives the next len bytes of data.
     */
    void dataDownloaded(byte[] data, int len) throws IOException;
}
