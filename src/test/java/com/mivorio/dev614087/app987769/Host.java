/*
 * Reads bundled and fetched Ogg Vorbis files and feeds Robolectric's media shadows from them.
 * giveMediaInfo walks the asset tree and keys each asset by its start offset. It installs a
 * file-descriptor transform that yields that same key when a player opens the asset, and a
 * provider the player's shadow asks for each source's length. Addresses and paths are fetched anew
 * on every request through read. giveOgg both returns the length and registers the tags under the
 * key it is given, so parsing any source also tags it for the retriever.
 */
package com.mivorio.dev614087.app987769;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What the device's decoder does and Robolectric leaves out, for the app's Ogg Vorbis audio:
 * MediaPlayer's shadow is told the length of each source and MediaMetadataRetriever's its tags,
 * both read from the Ogg data of the bundled asset or of the file at the address. A source that
 * can't be fetched gets nothing, so it fails as on a device.
 */
final class Host {
    /**
     * Maps upper-cased Vorbis comment names to retriever keys; comments with any other name are
     * dropped, so only these four tags ever reach the retriever.
     */
    private static final Map<String, Integer> TAG_KEYS = new HashMap<>();

    static {
        TAG_KEYS.put("TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE);
        TAG_KEYS.put("ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        TAG_KEYS.put("ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        TAG_KEYS.put("YEAR", MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private Host() {
    }

    /** Gives every bundled asset its length and tags, and each address its length when a player asks. */
    static void giveMediaInfo() throws IOException {
        Map<String, Integer> assetDurations = new HashMap<>();
        giveAssets(RuntimeEnvironment.getApplication().getAssets(), "", assetDurations);
        // Turns an asset opened by descriptor into "asset@" plus its start offset, the same key
        // giveAssets stored, so the provider below can find its length without reading the asset
        // again.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The shadow keeps the string form of the source in a private field; asset keys start
            // with "asset@", anything else is an address or a path.
            String key = ReflectionHelpers.getField(source, "dataSource");
            // Addresses are fetched and parsed on every call; read gives null when the fetch
            // fails.
            Integer duration = key.startsWith("asset@") ? assetDurations.get(key) : read(key);
            // A null length gives no MediaInfo, which leaves the source unknown to the shadow;
            // otherwise the length comes with a preparation delay of 0.
            return duration == null ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
    }

    /**
     * Gives the file at url its tags; the retriever's shadow can't ask for them when it is set to
     * an address. When it can't be fetched, setDataSource throws as on a device.
     */
    static void giveTags(String url) {
        // read also registers the tags under url as a side effect, so nothing more is needed when
        // the fetch succeeds.
        if (read(url) == null) {
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("setDataSource failed"));
        }
    }

    private static void giveAssets(AssetManager assets, String dir, Map<String, Integer> durations) throws IOException {
        // Recurses through the asset tree: names ending in ".ogg" are parsed, names without a dot
        // are taken as folders, and every other name is skipped.
        for (String name : assets.list(dir)) {
            String path = dir.isEmpty() ? name : dir + "/" + name;
            if (name.endsWith(".ogg")) {
                try (AssetFileDescriptor fd = assets.openFd(path); InputStream in = fd.createInputStream()) {
                    // The start offset tells assets in one package apart and matches the key the
                    // descriptor transform builds.
                    String key = "asset@" + fd.getStartOffset();
                    durations.put(key, giveOgg(readAll(in), key));
                }
            } else if (!name.contains(".")) {
                giveAssets(assets, path, durations);
            }
        }
    }

    /** The length of the Ogg at url, whose tags are given too; null when it can't be fetched. */
    /** Reads an address, or a file by its path. */
    private static Integer read(String url) {
        // A leading "/" marks a local file path; anything else is opened as a URL, and any
        // IOException, including a malformed URL, gives null.
        try (InputStream in = url.startsWith("/") ? new java.io.FileInputStream(url) : new URL(url).openStream()) {
            return giveOgg(readAll(in), url);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at the first read that gives no bytes, which is -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Gives key the Vorbis comments of the Ogg data as tags and returns its length in ms: the last
     * page's granule position over the sample rate of the identification header.
     */
    private static int giveOgg(byte[] data, String key) {
        ByteBuffer pages = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        long granule = 0;
        // Walks the pages: byte 26 is the segment count, the segment table follows the 27-byte
        // header, and the page body is the sum of those segment sizes. Fewer than 27 bytes left
        // ends the walk.
        for (int page = 0; page + 27 <= data.length; ) {
            int segments = data[page + 26] & 0xff;
            int length = 0;
            for (int i = 0; i < segments; i++) {
                length += data[page + 27 + i] & 0xff;
            }
            // Each page overwrites granule, so after the walk it holds the last page's position,
            // i.e. the total sample count.
            granule = pages.getLong(page + 6);
            // Bodies of all pages are joined in order, so the two headers at the front can be read
            // as one buffer.
            packets.write(data, page + 27 + segments, length);
            page += 27 + segments + length;
        }
        // The 30-byte identification header, then the comment header: 0x03 "vorbis", the vendor
        // string, the count of comments and each "NAME=value" (lengths before strings).
        ByteBuffer headers = ByteBuffer.wrap(packets.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // The sample rate sits at byte 12 of the identification header, after the type byte,
        // "vorbis" and the 4-byte version and 1-byte channel count.
        int sampleRate = headers.getInt(12);
        // 30 bytes of identification header plus 7 bytes of type and "vorbis" put the vendor
        // length at 37.
        headers.position(37);
        int vendorLength = headers.getInt();
        headers.position(headers.position() + vendorLength);
        for (int count = headers.getInt(); count > 0; count--) {
            byte[] comment = new byte[headers.getInt()];
            headers.get(comment);
            // Splits at the first "=" only, so a value may itself contain "=".
            String[] tag = new String(comment, StandardCharsets.UTF_8).split("=", 2);
            Integer keyCode = TAG_KEYS.get(tag[0].toUpperCase(Locale.ROOT));
            if (keyCode != null) {
                ShadowMediaMetadataRetriever.addMetadata(key, keyCode, tag[1]);
            }
        }
        // Multiplying before dividing keeps millisecond precision in a long; e.g. granule 441000
        // at 44100 Hz gives 441000000 / 44100 = 10000 ms.
        return (int) (granule * 1000 / sampleRate);
    }
}
