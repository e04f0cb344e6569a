/*
 * Gives the game static access to the MIDP device: screen size and drawing go through canvas, app
 * properties and exit through midlet, records through RMS stores named "r" plus the id, and
 * resources and HTTP bodies through readAll, which reads them whole into a Stream. canvas and
 * midlet must be assigned before any screen, property or exit call. getGraphics keeps one Graphics
 * over the canvas buffer until resetGraphics drops it. Image, record and network failures give
 * null or a log line instead of an exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * The device: screen, time, resources, properties, records and network.
 */
public final class Platform {
    /** Game font numbers 0..3; TextWrapper.load replaces them from the font table. */
    public static Font[] fonts = {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
    /**
     * Package-private so the host side can assign them; getAppProperty, getVersion and exit need
     * midlet set, and the tests read midlet.running.
     */
    static GameMidlet midlet;
    static BaseCanvas canvas;
    /**
     * Built lazily by getGraphics; after resetGraphics the next call wraps the buffer the canvas
     * has then.
     */
    private static Graphics graphics;

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    /** Paints the game into the canvas buffer and shows it. */
    public static void repaint() {
        // Paint before flush: flushing first would show the previous frame.
        GameScreen.instance.paint();
        Ticker.update();
    }

    public static Graphics getGraphics() {
        if (graphics == null) {
            graphics = new Graphics(canvas.buffer());
        }
        return graphics;
    }

    /** Drops the graphics of a buffer that a new screen size replaced. */
    static void resetGraphics() {
        graphics = null;
    }

    public static long time() {
        return System.currentTimeMillis();
    }

    public static void sleep(final int ms) {
        try {
            // An interrupt is swallowed, so the pause may end early without notice.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static Stream openResource(final String name) {
        // A missing resource gives a null InputStream, which readAll turns into a null Stream.
        return readAll(Platform.class.getResourceAsStream(name));
    }

    public static Image loadImage(final String name) {
        try {
            return new Image(javax.microedition.lcdui.Image.createImage(name));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppProperty(final String key) {
        return midlet.getAppProperty(key);
    }

    public static String getVersion() {
        return getAppProperty("MIDlet-Version");
    }

    /** The record's bytes, or null when it was never saved. */
    public static byte[] loadRecord(final int id) {
        try {
            // With create false, a store that was never saved throws, and the catch turns that
            // into null; id 2 reads store "r2".
            final RecordStore rs = RecordStore.openRecordStore("r" + id, false);
            try {
                return rs.getRecord(1);
            } finally {
                // In finally so the store is closed even when getRecord throws.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(final int id, final byte[] data, final int length) {
        try {
            // The first save creates the store and adds record 1; later saves overwrite record 1
            // with setRecord.
            final RecordStore rs = RecordStore.openRecordStore("r" + id, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, length);
            } else {
                rs.setRecord(1, data, 0, length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // The caller is not told; it only gets a log line.
            log("record " + id + ": " + e);
        }
    }

    /** The body of an HTTP GET, or null when it fails. */
    public static Stream openUrl(final String url) {
        HttpConnection c = null;
        try {
            // A URL that does not open as an HttpConnection makes the cast throw, which ends in
            // null.
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            // The body is read in full before the finally block closes the connection.
            return readAll(c.openInputStream());
        } catch (Exception e) {
            log(url + ": " + e);
            return null;
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void exit() {
        midlet.exit();
    }

    public static void log(final String s) {
        System.out.println(s);
    }

    private static Stream readAll(final InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads at most 1024 bytes a pass until read stops returning a positive count; a
            // 2500-byte body can arrive as 1024, 1024 and 452.
            final byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new Stream(out.toByteArray());
        } catch (Exception e) {
            // Any read error gives null, the same as a missing stream.
            return null;
        }
    }
}
