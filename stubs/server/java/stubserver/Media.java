package stubserver;

import com.google.gson.JsonObject;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.*;

import javax.imageio.ImageIO;

/**
 * Bytes the stub server hands out: media files (read from stubs/server/media/ when present, else
 * generated), covers, default avatars, guide packages and map package files.
 */
final class Media {

    static File mediaDir;

    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<String, byte[]>();

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private Media() {
    }

    /** A media file by key: the file under the media directory, or generated content. */
    static byte[] bytes(String key, String mime, int duration) {
        String id = key + "|" + mime + "|" + duration;
        byte[] b = CACHE.get(id);
        if (b == null) {
            File f = mediaDir == null ? null : new File(mediaDir, key);
            try {
                if (f != null && f.isFile()) {
                    b = Files.readAllBytes(f.toPath());
                } else if (mime.startsWith("image/")) {
                    b = image(color(key), 640, 480, mime.endsWith("png") ? "png" : "jpg", key.hashCode());
                } else if (mime.startsWith("audio/")) {
                    b = silentAac(duration);
                } else {
                    b = ("media " + key + "\n").getBytes(StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(id, b);
        }
        return b;
    }

    /** A guide cover: the guide's colour with a lighter band. */
    static byte[] cover(String hexColor, boolean thumbnail) {
        String id = "cover|" + hexColor + "|" + thumbnail;
        byte[] b = CACHE.get(id);
        if (b == null) {
            b = image(Color.decode(hexColor), thumbnail ? 320 : 720, thumbnail ? 200 : 450, "jpg", 0);
            CACHE.put(id, b);
        }
        return b;
    }

    /** The default avatar: a disc in a colour of the user's own on white, PNG. */
    static byte[] defaultAvatar(int uid) {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 128, 128);
        g.setColor(color("user" + uid));
        g.fillOval(8, 8, 112, 112);
        g.setColor(Color.WHITE);
        g.fillOval(44, 24, 40, 40);
        g.fillArc(24, 72, 80, 70, 0, 180);
        g.dispose();
        return encode(img, "png");
    }

    private static byte[] image(Color c, int w, int h, String format, int seed) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        g.fillRect(0, h * 2 / 3, w, h / 6);
        if (seed != 0) {
            // a few shapes, so that photos of one guide differ
            Random r = new Random(seed);
            g.setColor(c.darker());
            for (int i = 0; i < 3; i++) {
                g.fillOval(r.nextInt(w), r.nextInt(h * 2 / 3), w / 8 + r.nextInt(w / 6), w / 8 + r.nextInt(w / 6));
            }
        }
        g.dispose();
        return encode(img, format);
    }

    private static byte[] encode(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, format, out)) {
                throw new IOException("no ImageIO writer for " + format);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Color color(String key) {
        float hue = (key.hashCode() & 0xffff) / 65536f;
        return Color.getHSBColor(hue, 0.45f, 0.75f);
    }

    /**
     * ADTS AAC-LC, 44.1 kHz mono, silent frames filling the duration (at least one second). Each
     * frame is a 7-byte header and a 4-byte raw block: a single channel element with no spectral
     * data, then the end element.
     */
    static byte[] silentAac(int seconds) {
        int frames = Math.max(1, seconds) * 44100 / 1024;
        byte[] raw = {0x01, 0x40, 0x20, 0x07};
        int len = 7 + raw.length;
        byte[] out = new byte[frames * len];
        for (int f = 0; f < frames; f++) {
            int o = f * len;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xF1;                           // MPEG-4, no CRC
            out[o + 2] = (byte) ((1 << 6) | (4 << 2));          // LC, 44.1 kHz
            out[o + 3] = (byte) ((1 << 6) | (len >> 11));       // mono
            out[o + 4] = (byte) ((len >> 3) & 0xFF);
            out[o + 5] = (byte) (((len & 7) << 5) | 0x1F);
            out[o + 6] = (byte) 0xFC;
            System.arraycopy(raw, 0, out, o + 7, raw.length);
        }
        return out;
    }

    /** A guide package: guide.json and each media file named by its key. */
    static byte[] zip(String guideJson, Store.Guide g, List<String> keys) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("guide.json"));
        zip.write(guideJson.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        for (String key : keys) {
            JsonObject m = g.media.getAsJsonObject(key);
            zip.putNextEntry(new ZipEntry(key));
            zip.write(bytes(key, m.get("mime").getAsString(), duration(m)));
            zip.closeEntry();
        }
        // the covers too, named by their ids (Store.guideJson), as the app reads them from the package
        for (String kind : new String[]{"thumbnail", "mobile"}) {
            zip.putNextEntry(new ZipEntry(g.gid + "-" + kind));
            zip.write(cover(g.color, kind.equals("thumbnail")));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * A map package file (.skm map, .ngi name-browser files, .txg textures) for any code: a
     * header line naming code and kind, then bytes drawn from a generator seeded by both.
     */
    static byte[] mapFile(String code, String ext) {
        String id = "map|" + code + "|" + ext;
        byte[] b = CACHE.get(id);
        if (b == null) {
            byte[] head = ("STUB-MAP-PACKAGE " + code + " " + ext + "\n").getBytes(StandardCharsets.US_ASCII);
            int size = "skm".equals(ext) ? 16384 : "txg".equals(ext) ? 8192 : 4096;
            b = new byte[size];
            new Random(id.hashCode()).nextBytes(b);
            System.arraycopy(head, 0, b, 0, head.length);
            CACHE.put(id, b);
        }
        return b;
    }

    /** A media entry's duration in seconds (0 when it has none). */
    static int duration(JsonObject meta) {
        return meta.has("duration") ? meta.get("duration").getAsInt() : 0;
    }

    static String imageType(byte[] b) {
        return b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' ? "image/png" : "image/jpeg";
    }
}
