/*
 * Downloads one address into a file with HttpURLConnection. download() sends the request, rejects
 * a status other than 200 or a listed MIME type, and reports the length; copy() then streams the
 * body and calls back at byte thresholds. The callback can stop the copy by returning true from
 * onProgress. A stopped or failed copy deletes the partial file, and the connection is always
 * disconnected.
 */
package com.mivorio.dev614087.app987769;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies an address to a file over HTTP, telling its callback the size and the progress. A
 * transfer that fails or is cancelled leaves no file behind.
 */
final class HttpDownloader {
    interface Callback {
        /** Bytes between two onProgress calls. */
        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);

        /** @return true to cancel the transfer. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Returns normally when the file is written or the callback cancelled. An HTTP error or a
     * response of an unacceptable MIME type throws an IOException with a readable message.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, in lower case: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", and a missing header gives an empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // getContentLength() gives -1 when the server sends no length, and that -1 is passed
            // on as it is.
            callback.setTotalBytes(connection.getContentLength());
            copy(connection.getInputStream(), toFile, callback);
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File toFile, Callback callback) throws IOException {
        OutputStream out = new FileOutputStream(toFile);
        boolean complete = false;
        try {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long nextReport = callback.getUpdateThreshold();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                // With a threshold of 65536 and full 8192-byte reads, the first report comes at
                // 65536 bytes and the next at 131072, because each new mark is the byte count
                // reached plus a fresh threshold.
                if (bytes >= nextReport) {
                    if (callback.onProgress(bytes)) {
                        // Returning here leaves complete false, so the finally block deletes the
                        // partial file, and download() still returns normally.
                        return;
                    }
                    nextReport = bytes + callback.getUpdateThreshold();
                }
            }
            complete = true;
        } finally {
            in.close();
            out.close();
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
