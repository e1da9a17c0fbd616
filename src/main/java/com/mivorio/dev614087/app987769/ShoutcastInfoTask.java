/*
 * Fetches the status page of a stream's server and turns its single comma-separated line into a
 * LoadResult. doInBackground leaves the stream URL and an error code in fields that onPostExecute
 * reads afterwards. The error code stays 0 on success, becomes -1 after a failed fetch and -3
 * after a page that does not parse. onPostExecute reports any error first and then always delivers
 * a result, which is the empty one on failure.
 */
package com.mivorio.dev614087.app987769;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's server from its SHOUTcast status page, /7.html:
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * A failure is reported with the stream's address, then the empty result follows.
 */
public class ShoutcastInfoTask extends MetadataTask<String, LoadResult> {
    private final Callbacks.FetchCallback callback;
    private String streamUrl;
    private int errorCode;

    public ShoutcastInfoTask(Callbacks.FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            page = fetchStatusPage();
        } catch (IOException e) {
            errorCode = -1;
            return LoadResult.empty();
        }
        // Tags are stripped and the split is capped at seven fields, so commas in the song title
        // stay in fields[6]: 12,1,30,100,25,128,Artist, Title gives the title "Artist, Title".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length == 7) {
            try {
                LoadResult result = new LoadResult();
                result.currentListeners = Integer.parseInt(fields[0].trim());
                // STREAMSTATUS is stored in online as the number the server sends.
                result.online = Integer.parseInt(fields[1].trim());
                result.peakListeners = Integer.parseInt(fields[2].trim());
                result.maxListeners = Integer.parseInt(fields[3].trim());
                result.uniqueListeners = Integer.parseInt(fields[4].trim());
                result.bitrate = Integer.parseInt(fields[5].trim());
                result.setSongTitle(fields[6]);
                return result;
            } catch (NumberFormatException e) {
                // Not a status line either.
            }
        }
        // Reached when the line has fewer than seven fields or a count is not a number.
        errorCode = -3;
        return LoadResult.empty();
    }

    /** The page; the server sends it to browsers only. An HTTP error status throws. */
    private String fetchStatusPage() throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps the stream's protocol, host and port and replaces the path with /7.html. A URL
        // without a port passes -1, which URL takes as the protocol's default port.
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            // Lines are joined with no separator, which leaves a single-line page unchanged.
            for (String line; (line = reader.readLine()) != null; ) {
                page.append(line);
            }
            return page.toString();
        } finally {
            // The connection is closed whether reading succeeded or threw.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (errorCode != 0) {
            callback.onTrackLoadError(streamUrl, errorCode);
        }
        callback.onTrackLoaded(result);
    }
}
