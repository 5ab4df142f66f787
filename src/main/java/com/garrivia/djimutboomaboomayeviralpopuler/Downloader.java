/*
 * Downloads a URI into a file in two steps. First, open follows redirects and checks the HTTP
 * status. Then download rejects unwanted content types and streams the body into dest in chunks
 * sized by the listener, reporting the running byte count after each chunk. The listener gets the
 * total first through setTotalBytes, then one onProgress call per chunk, and stops the copy by
 * returning true. A complete flag, set only after the whole body is written, decides in the
 * finally block whether the partial file is deleted.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies what a URI serves to a file, reporting progress to a listener that may cancel it.
 */
final class Downloader {

    interface DownloadListener {
        int getBufferSize();

        /**
         * @return true to cancel the download
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    private Downloader() {
    }

    /**
     * A failed or cancelled download leaves no file at dest.
     */
    static void download(String uri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadListener listener) throws IOException {
        URLConnection connection = open(uri, acceptHeader);
        boolean complete = false;
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared, and without regard to case, so "audio/mpeg;
                // charset=x" is checked as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " from " + uri);
                    }
                }
            }
            // getContentLengthLong gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long bytes = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    if (listener.onProgress(bytes)) {
                        // A cancel returns without an exception, but complete stays false, so the
                        // finally block still deletes the partial file.
                        return;
                    }
                }
            }
            complete = true;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            if (!complete) {
                dest.delete();
            }
        }
    }

    /**
     * Follows redirects, also between HTTP and HTTPS, and fails unless the answer is a success.
     */
    private static URLConnection open(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            URLConnection connection = url.openConnection();
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Non-HTTP connections, such as file URLs, have no status and are returned unchecked.
            if (!(connection instanceof HttpURLConnection)) {
                return connection;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            int code = http.getResponseCode();
            String location = http.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                http.disconnect();
                url = new URL(url, location);
            } else if (code < 200 || code >= 300) {
                http.disconnect();
                throw new IOException("HTTP " + code + " " + http.getResponseMessage() + " from " + uri);
            } else {
                return http;
            }
        }
    }
}
