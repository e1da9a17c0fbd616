package com.mivorio.dev614087.app987769;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * What the device does and Robolectric leaves out: MediaPlayer's shadow is told the length of
 * each audio source, read from the WAV header of the bundled asset or of the file at the address.
 */
final class Host {
    private Host() {
    }

    static void giveMediaInfo() throws IOException {
        final Map<String, Integer> assetDurations = new HashMap<>();
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        listAssets(assets, "", assetDurations);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String key = keyOf(source);
            Integer duration = key.startsWith("asset@") ? assetDurations.get(key) : remoteDuration(key);
            return duration == null ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
    }

    private static String keyOf(DataSource source) {
        try {
            java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void listAssets(AssetManager assets, String dir, Map<String, Integer> durations) throws IOException {
        for (String name : assets.list(dir)) {
            String path = dir.isEmpty() ? name : dir + "/" + name;
            if (name.endsWith(".wav")) {
                try (AssetFileDescriptor fd = assets.openFd(path); InputStream in = fd.createInputStream()) {
                    durations.put("asset@" + fd.getStartOffset(), wavDuration(in, fd.getLength()));
                }
            } else if (!name.contains(".")) {
                listAssets(assets, path, durations);
            }
        }
    }

    /** The length of the WAV at url, or null when it can't be fetched. */
    private static Integer remoteDuration(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return wavDuration(in, connection.getContentLengthLong());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Milliseconds of sound in a plain 44-byte-header WAV of the given length; -1 for a stream. */
    private static int wavDuration(InputStream in, long length) throws IOException {
        byte[] header = new byte[44];
        int read = 0;
        while (read < header.length) {
            int n = in.read(header, read, header.length - read);
            if (n < 0) {
                throw new IOException("short WAV header");
            }
            read += n;
        }
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        return length < 0 ? -1 : (int) ((length - 44) * 1000 / byteRate);
    }
}
