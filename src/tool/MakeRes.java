import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Build tool: turns the plain sources in SRC (src/res) into the game's binary resources in OUT.
 * Run as: java src/tool/MakeRes.java SRC OUT. Every source file starts with a '#' line telling
 * its format; '#' lines and blank lines are skipped. Output layouts are those the game reads.
 * An image record is: byte flag, int length, the PNG bytes.
 */
public class MakeRes {
    static Path src;

    public static void main(String[] a) throws IOException {
        src = Paths.get(a[0]);
        Path out = Paths.get(a[1]);
        Files.createDirectories(out);
        write(out.resolve("lang"), lang());
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(src, "l18n__*.txt")) {
            for (Path p : ds) {
                String n = p.getFileName().toString();
                // The ".txt" is cut off, so l18n__en.txt becomes the resource l18n__en.
                write(out.resolve(n.substring(0, n.length() - 4)), texts(p));
            }
        }
        manifest(out);
        write(out.resolve("spr"), spr());
        write(out.resolve("fnt"), fnt());
    }

    static void write(Path p, ByteArrayOutputStream b) throws IOException {
        Files.write(p, b.toByteArray());
    }

    /** The lines of a source, without comments and blank lines. */
    static List<String> lines(Path p) throws IOException {
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(p, StandardCharsets.UTF_8))
            if (!l.trim().isEmpty() && !l.startsWith("#")) r.add(l);
        return r;
    }

    static List<String> lines(String name) throws IOException {
        return lines(src.resolve(name));
    }

    /** lang.txt: first line the language codes; then key=value, or a bare key (no value). */
    static ByteArrayOutputStream lang() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        List<String> ls = lines("lang.txt");
        // This throws if lang.txt has no lines.
        String[] codes = ls.get(0).trim().split("\\s+");
        d.writeShort(codes.length);
        for (String c : codes) d.writeUTF(c);
        for (String l : ls.subList(1, ls.size())) {
            int i = l.indexOf('=');
            // The key is trimmed, but the value is kept as written, spaces included.
            d.writeUTF(i < 0 ? l.trim() : l.substring(0, i).trim());
            if (i >= 0) d.writeUTF(l.substring(i + 1));
        }
        return b;
    }

    /** l18n__CODE.txt: lines N=text; indices not given are empty strings. */
    static ByteArrayOutputStream texts(Path p) throws IOException {
        TreeMap<Integer, String> m = new TreeMap<>();
        for (String l : lines(p)) {
            int i = l.indexOf('=');
            // Every line needs '=': without one, substring(0, -1) throws.
            if (m.put(Integer.parseInt(l.substring(0, i).trim()), l.substring(i + 1)) != null)
                throw new IOException(p + ": index given twice: " + l);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(0);
        d.writeShort(0); // no images
        d.writeShort(0);
        // For example, indices {0, 3} give n = 4, written as text 0, "", "", text 3, so each text
        // sits at its own index.
        int n = m.isEmpty() ? 0 : m.lastKey() + 1;
        d.writeShort(n);
        for (int i = 0; i < n; i++) d.writeUTF(m.getOrDefault(i, ""));
        return b;
    }

    static void image(DataOutputStream d, String file, int flag) throws IOException {
        byte[] png = Files.readAllBytes(src.resolve(file));
        d.writeByte(flag);
        d.writeInt(png.length);
        d.write(png);
    }

    /**
     * l.txt: "image SLOT FILE [FLAG]" (slots 0,1,2.. in order), "sound FILE [MIME]",
     * "level MASK TYPE" (MASK hex, bit i = block i), and "single NAME FILE [FLAG]" that writes
     * the one-image resource NAME. Writes /l: images, sounds, levels.
     */
    static void manifest(Path out) throws IOException {
        ByteArrayOutputStream ib = new ByteArrayOutputStream(), sb = new ByteArrayOutputStream(),
                lb = new ByteArrayOutputStream();
        DataOutputStream id = new DataOutputStream(ib), sd = new DataOutputStream(sb),
                ld = new DataOutputStream(lb);
        int images = 0, sounds = 0, levels = 0;
        for (String l : lines("l.txt")) {
            String[] w = l.trim().split("\\s+");
            // Only image and single lines carry a flag as their fourth word; all other lines get
            // 0.
            int flag = w.length > 3 ? Integer.parseInt(w[3]) : 0;
            switch (w[0]) {
                case "image":
                    // No slot number is written, so an image's slot is its position in the output.
                    if (Integer.parseInt(w[1]) != images) throw new IOException("slot out of order: " + l);
                    image(id, w[2], flag);
                    images++;
                    break;
                case "sound":
                    byte[] snd = Files.readAllBytes(src.resolve(w[1]));
                    sd.writeUTF(w.length > 2 ? w[2] : "audio/x-wav");
                    sd.writeInt(snd.length);
                    sd.write(snd);
                    sounds++;
                    break;
                case "level":
                    // Level 0's blocks 5, 6, 9 and 10 give mask 0x20 + 0x40 + 0x200 + 0x400 =
                    // 0x660. Only the low 16 bits are kept, so only blocks 0 to 15 fit.
                    ld.writeShort(Integer.parseInt(w[1].replace("0x", ""), 16));
                    ld.writeByte(Integer.parseInt(w[2]));
                    levels++;
                    break;
                case "single":
                    ByteArrayOutputStream one = new ByteArrayOutputStream();
                    image(new DataOutputStream(one), w[2], flag);
                    write(out.resolve(w[1]), one);
                    break;
                default:
                    throw new IOException("l.txt: unknown line: " + l);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) stores one byte, so a count above 255 wraps.
        b.write(images);
        ib.writeTo(b);
        b.write(sounds);
        sb.writeTo(b);
        b.write(levels);
        lb.writeTo(b);
        write(out.resolve("l"), b);
    }

    /** spr.txt: "slots N", "version V", then "sprite IMAGESLOT x,y,w,h ..." one line a sprite. */
    static ByteArrayOutputStream spr() throws IOException {
        int slots = 0, version = 0;
        List<String[]> sprites = new ArrayList<>();
        for (String l : lines("spr.txt")) {
            String[] w = l.trim().split("\\s+");
            // Slots and version may come on any line; the last one given wins, and a missing one
            // is 0.
            if (w[0].equals("slots")) slots = Integer.parseInt(w[1]);
            else if (w[0].equals("version")) version = Integer.parseInt(w[1]);
            else if (w[0].equals("sprite")) sprites.add(w);
            else throw new IOException("spr.txt: unknown line: " + l);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(slots);
        d.writeByte(version);
        d.writeShort(sprites.size());
        for (String[] w : sprites) {
            d.writeByte(Integer.parseInt(w[1]));
            // This byte counts the comma groups after the slot, and each number in a group is
            // written as a short.
            d.writeByte(w.length - 2);
            for (int i = 2; i < w.length; i++)
                for (String v : w[i].split(",")) d.writeShort(Integer.parseInt(v));
        }
        return b;
    }

    /** fnt.txt: "font FACE STYLE SIZE RRGGBB" one line a font (lcdui Font constants). */
    static ByteArrayOutputStream fnt() throws IOException {
        List<String> ls = lines("fnt.txt");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The font count is one byte, so there are at most 255 fonts.
        d.writeByte(ls.size());
        for (String l : ls) {
            String[] w = l.trim().split("\\s+");
            for (int i = 1; i <= 3; i++) d.writeByte(Integer.parseInt(w[i]));
            // The colour is parsed as hex, so ff0000 becomes 0x00FF0000.
            d.writeInt(Integer.parseInt(w[4], 16));
        }
        return b;
    }
}
