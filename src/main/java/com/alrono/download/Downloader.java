/*
 * Streams the body of a URL in chunks to an OnDownloaded listener, with the connection's caching
 * set by the constructor flag.
 */
package com.alrono.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a URL and hands each chunk to the listener.
 */
public class Downloader {
    private final OnDownloaded listener;
    private final URL url;
    private final boolean useCaches;

    public Downloader(OnDownloaded listener, URL url, boolean useCaches) {
        this.listener = listener;
        this.url = url;
        this.useCaches = useCaches;
    }

    public void download() throws IOException {
        URLConnection conn = url.openConnection();
        conn.setUseCaches(useCaches);
        InputStream in = conn.getInputStream();
        try {
            // One buffer is reused for every read, so only the first len bytes are valid, and the
            // listener must use or copy them before it returns.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                listener.dataDownloaded(buf, len);
            }
        } finally {
            in.close();
        }
    }
}
