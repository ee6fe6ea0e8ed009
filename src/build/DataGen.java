import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the game's binary resource packs from their plain sources; run by the Maven build as
 * {@code java DataGen.java <source folder> <output folder>}. Each source {@code name.txt} becomes
 * the pack {@code name}: an int count, count + 1 int offsets counted from the end of that table,
 * then the entries, big-endian. An entry starts at a line {@code = kind}; {@code #} starts a
 * comment. The kinds:
 * <ul>
 * <li>{@code ints}: the numbers as ints (story records, the scripted sequence);</li>
 * <li>{@code shorts}: a short count, then the numbers as shorts (the match tables);</li>
 * <li>{@code strings}: a short count, then each further line as a UTF string;</li>
 * <li>{@code sheet W H COLOUR... [rect X Y W H]}: an image sheet of palette format 32, one frame a
 * colour; with a rect, the frame is that colour inside the rect and transparent elsewhere;</li>
 * <li>{@code sprites}: a sprite set of lines {@code tile X Y W H}, {@code frame W H OX OY} with
 * {@code cell TILE X Y FLAGS} groups, {@code seq} with {@code part FRAME DX DY TICKS FLAGS} groups,
 * and {@code sheet} lines as above; {@code repeat N} repeats the next line;</li>
 * <li>{@code script}: the AI script in two entries, the table of entry offsets in 13 bits each and
 * the bit stream (see {@link #script});</li>
 * <li>{@code character}: a custom wrestler: a line with the name, then the stats, the four team
 * values and the seven rows of the look (part, colour).</li>
 * <li>{@code actions COUNT}: the action table as shorts, 135 stats an action (see
 * {@link #actions});</li>
 * <li>{@code rows}: the sprite rows as shorts: lines {@code ID SEQUENCE/SPRITE/MIRROR...}; the
 * ids not listed have no rows.</li>
 * </ul>
 * Numbers may be decimal or hex with a 0x prefix; colours are hex, six digits opaque, eight with
 * their own alpha.
 */
public final class DataGen {
    /**
     * Every .txt file of the source folder becomes a pack of the same name without ".txt" in the
     * output folder, which is made if missing; "ui.txt" becomes "ui". Other files are skipped.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        for (File source : new File(args[0]).listFiles()) {
            String name = source.getName();
            if (name.endsWith(".txt")) {
                List<byte[]> entries = entries(Files.readAllLines(source.toPath()));
                Files.write(new File(out, name.substring(0, name.length() - 4)).toPath(), pack(entries));
            }
        }
    }

    /**
     * Two entries of 3 and 5 bytes give 2, then the offsets 0, 3 and 8, then the 8 bytes. Entry i
     * is offsets[i + 1] - offsets[i] bytes long.
     */
    static byte[] pack(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(entries.size());
        int offset = 0;
        // Entry 0 starts right after the table. The extra last offset is the total length, so
        // every entry's length can be worked out, the last one's included.
        data.writeInt(0);
        for (byte[] entry : entries) {
            offset += entry.length;
            data.writeInt(offset);
        }
        for (byte[] entry : entries) {
            data.write(entry);
        }
        return bytes.toByteArray();
    }

    /**
     * Everything after a # is cut before trimming, so no line can hold a #, and empty lines are
     * dropped. Content lines have to follow a first "=" line, since body is null until then.
     */
    static List<byte[]> entries(List<String> lines) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        List<String> body = null;
        String head = null;
        for (String raw : lines) {
            int hash = raw.indexOf('#');
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).trim();
            if (line.startsWith("=")) {
                if (head != null) {
                    entry(head, body, entries);
                }
                head = line.substring(1).trim();
                body = new ArrayList<>();
            } else if (!line.isEmpty()) {
                body.add(line);
            }
        }
        if (head != null) {
            entry(head, body, entries);
        }
        return entries;
    }

    static void entry(String head, List<String> body, List<byte[]> entries) throws IOException {
        String[] words = head.split("\\s+");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        switch (words[0]) {
            case "ints":
                for (int value : numbers(body)) {
                    data.writeInt(value);
                }
                break;
            case "shorts": {
                List<Integer> values = numbers(body);
                // writeShort keeps the low 16 bits, so 0xFFFF comes back as -1 when read as a
                // signed short, and the count is read the same way.
                data.writeShort(values.size());
                for (int value : values) {
                    data.writeShort(value);
                }
                break;
            }
            case "strings":
                data.writeShort(body.size());
                for (String line : body) {
                    data.writeUTF(line);
                }
                break;
            case "sheet":
                sheet(words, 1, data);
                break;
            case "sprites":
                sprites(body, data);
                break;
            case "actions":
                actions(number(words[1]), body, data);
                break;
            case "rows":
                rows(body, data);
                break;
            case "script":
                script(body, entries);
                // script adds its table and its stream as two entries itself, so the add below is
                // skipped.
                return;
            case "character": {
                data.writeUTF(body.get(0));
                List<Integer> values = numbers(body.subList(1, body.size()));
                // The numbers after the name are the stats, then four team values and seven look
                // rows of two (14), so 20 numbers mean 2 stats. Each value goes out as one byte,
                // keeping its low 8 bits, after the stat count that loadCharacter reads as an
                // unsigned byte.
                int stats = values.size() - 4 - 14;
                data.writeByte(stats);
                for (int value : values) {
                    data.writeByte(value);
                }
                break;
            }
            default:
                throw new IOException("unknown kind " + head);
        }
        entries.add(bytes.toByteArray());
    }

    static int number(String word) {
        // Hex goes through Long so eight digits fit: 0xFFFFFFFF parses as 4294967295 and the cast
        // makes it -1. The prefix has to start the word, so a minus sign works only for decimal.
        return word.startsWith("0x") ? (int) Long.parseLong(word.substring(2), 16) : Integer.parseInt(word);
    }

    static List<Integer> numbers(List<String> body) {
        List<Integer> values = new ArrayList<>();
        for (String line : body) {
            for (String word : line.split("\\s+")) {
                values.add(number(word));
            }
        }
        return values;
    }

    static int colour(String hex) {
        long value = Long.parseLong(hex, 16);
        // Six digits or fewer get alpha 0xFF, so FF0000 becomes 0xFFFF0000, while 80FF0000 keeps
        // its alpha of 0x80.
        return (int) (hex.length() <= 6 ? 0xFF000000L | value : value);
    }

    /**
     * words[from..]: W H, the frames' colours, and an optional rect of the coloured part.
     */
    static void sheet(String[] words, int from, DataOutputStream data) throws IOException {
        int width = number(words[from]);
        int height = number(words[from + 1]);
        List<Integer> colours = new ArrayList<>();
        int at = from + 2;
        while (at < words.length && !words[at].equals("rect")) {
            colours.add(colour(words[at++]));
        }
        int[] rect = null;
        if (at < words.length) {
            rect = new int[] {number(words[at + 1]), number(words[at + 2]), number(words[at + 3]), number(words[at + 4])};
        }
        // The colour count shares this byte with 0x20, so it has to stay within 0 to 31.
        data.writeByte(0x20 | colours.size());
        // The colours a frame: one without a rect, two with one, index 0 the transparent one and
        // index 1 the frame's colour.
        data.writeByte(rect == null ? 1 : 2);
        for (int colour : colours) {
            if (rect != null) {
                data.writeInt(0x00FF00FF);
            }
            data.writeInt(colour);
        }
        data.writeShort(width);
        data.writeShort(height);
        // One index byte a pixel, row by row, shared by every frame; the frames differ only in
        // palette. Without a rect all pixels are 0, the only colour. On a 4 × 2 sheet with rect 1
        // 0 2 1 the rows are 0 1 1 0 and 0 0 0 0.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inside = rect == null || x >= rect[0] && y >= rect[1] && x < rect[0] + rect[2] && y < rect[1] + rect[3];
                data.writeByte(rect != null && inside ? 1 : 0);
            }
        }
    }

    static void sprites(List<String> body, DataOutputStream data) throws IOException {
        List<int[]> tiles = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> seqs = new ArrayList<>();
        List<String[]> sheets = new ArrayList<>();
        int repeat = 1;
        for (String line : body) {
            String[] words = line.split("\\s+");
            // repeat N applies only to the next line and is reset to 1 after it. repeat 0 drops
            // that line, and a second repeat in a row replaces the first.
            if (words[0].equals("repeat")) {
                repeat = number(words[1]);
                continue;
            }
            for (int r = 0; r < repeat; r++) {
                switch (words[0]) {
                    case "tile":
                        tiles.add(ints(words, 1, "tile"));
                        break;
                    case "frame":
                        frames.add(ints(words, 1, "cell"));
                        break;
                    case "seq":
                        seqs.add(ints(words, 1, "part"));
                        break;
                    case "sheet":
                        sheets.add(words);
                        break;
                    default:
                        throw new IOException("unknown sprite line " + line);
                }
            }
            repeat = 1;
        }
        data.writeShort(tiles.size());
        for (int[] tile : tiles) {
            for (int value : tile) {
                data.writeShort(value);
            }
        }
        data.writeShort(frames.size());
        int cells = 0;
        for (int[] frame : frames) {
            // The totals come before the groups so loadSpriteSet can size its cell and part arrays
            // before reading them.
            cells += (frame.length - 4) / 4;
        }
        data.writeShort(cells);
        for (int[] frame : frames) {
            for (int i = 0; i < 4; i++) {
                data.writeShort(frame[i]);
            }
            data.writeByte((frame.length - 4) / 4);
            for (int i = 4; i < frame.length; i += 4) {
                data.writeShort(frame[i]);
                data.writeShort(frame[i + 1]);
                data.writeByte(frame[i + 2]);
                data.writeByte(frame[i + 3]);
            }
        }
        data.writeShort(seqs.size());
        int parts = 0;
        for (int[] seq : seqs) {
            parts += seq.length / 5;
        }
        data.writeShort(parts);
        for (int[] seq : seqs) {
            data.writeByte(seq.length / 5);
            for (int i = 0; i < seq.length; i += 5) {
                data.writeShort(seq[i]);
                data.writeShort(seq[i + 1]);
                data.writeShort(seq[i + 2]);
                data.writeByte(seq[i + 3]);
                data.writeByte(seq[i + 4]);
            }
        }
        data.writeByte(sheets.size());
        for (String[] sheet : sheets) {
            sheet(sheet, 1, data);
        }
    }

    /**
     * STATS and DEFAULTS run in parallel: the position of a name is its stat index, so both keep
     * the same order and 18 entries.
     */
    static final String[] STATS = {"anim", "loop", "group", "window", "stuntime", "stunchance", "ctrtime",
        "recover", "ctrchance", "counter", "react", "pair", "chain", "hit", "charge", "energy", "health", "flags"};
    static final int[] DEFAULTS = {4, 0, 0, -1, 0, -1, 0, -9999, 0, -1, -1, -1, -1, -1, 0, 0, 0, 0x10};

    /**
     * Lines {@code ID name=value...} over the defaults for stats 0 to 17 (STATS names them);
     * {@code like=ID} starts from an action listed before. {@code cmd=ACTION/INPUT/GROUP} adds a
     * command (stat 18 counts those from stat 19); {@code vs=TYPE:ACTION/INPUT/GROUP,...} adds a
     * row of commands against a target action (stat 49 counts the rows of 17 from stat 50).
     */
    static void actions(int count, List<String> body, DataOutputStream data) throws IOException {
        // Each action is 135 shorts. Stats 0 to 17 are the named ones and 18 is the command count.
        // 19 to 48 hold up to ten commands of three, and 49 is the row count. 50 to 134 hold up to
        // five rows of 17: the target, a count and five commands of three. An eleventh command or
        // a sixth row runs into the next field or past the end.
        int[][] table = new int[count][135];
        for (int[] stats : table) {
            System.arraycopy(DEFAULTS, 0, stats, 0, DEFAULTS.length);
        }
        for (String line : body) {
            String[] words = line.split("\\s+");
            int[] stats = table[number(words[0])];
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split("=");
                if (pair[0].equals("like")) {
                    // like copies all 135 values, the command and row counts included, so later
                    // cmd and vs pairs add to the copied ones. It belongs first on the line, since
                    // it overwrites the pairs before it. An id not yet listed still holds the
                    // defaults.
                    System.arraycopy(table[number(pair[1])], 0, stats, 0, 135);
                } else if (pair[0].equals("cmd")) {
                    triple(pair[1], stats, 19 + 3 * stats[18]++);
                } else if (pair[0].equals("vs")) {
                    int at = 50 + 17 * stats[49]++;
                    String[] row = pair[1].split(":");
                    stats[at] = number(row[0]);
                    for (String command : row[1].split(",")) {
                        triple(command, stats, at + 2 + 3 * stats[at + 1]++);
                    }
                } else {
                    // A name not in STATS gives index -1 and stops the build with an exception.
                    stats[java.util.Arrays.asList(STATS).indexOf(pair[0])] = number(pair[1]);
                }
            }
        }
        // The count is read back as a signed short, so count times 135 has to stay at or below
        // 32767. That allows at most 242 actions (242 × 135 = 32670).
        data.writeShort(count * 135);
        for (int[] stats : table) {
            for (int value : stats) {
                data.writeShort(value);
            }
        }
    }

    static void triple(String command, int[] stats, int at) {
        String[] values = command.split("/");
        for (int i = 0; i < 3; i++) {
            stats[at + i] = number(values[i]);
        }
    }

    /**
     * Ids run up to the highest one listed. Ids not listed get zero rows, and a repeated id
     * replaces the earlier line. The output is one shorts list: the id count, then for each id its
     * row count and its rows' values. "2 5/0/1" alone gives 3, 0, 0, 1, 5, 0, 1 with a count of 7;
     * loadData takes three values a row.
     */
    static void rows(List<String> body, DataOutputStream data) throws IOException {
        List<int[][]> ids = new ArrayList<>();
        for (String line : body) {
            String[] words = line.split("\\s+");
            while (ids.size() <= number(words[0])) {
                ids.add(new int[0][]);
            }
            int[][] rows = new int[words.length - 1][];
            for (int i = 1; i < words.length; i++) {
                rows[i - 1] = ints(words[i].split("/"), 0, "");
            }
            ids.set(number(words[0]), rows);
        }
        List<Integer> values = new ArrayList<>();
        values.add(ids.size());
        for (int[][] rows : ids) {
            values.add(rows.length);
            for (int[] row : rows) {
                for (int value : row) {
                    values.add(value);
                }
            }
        }
        data.writeShort(values.size());
        for (int value : values) {
            data.writeShort(value);
        }
    }

    /**
     * The numbers of a line from index from, leaving out the group words (cell, part).
     */
    static int[] ints(String[] words, int from, String group) {
        List<Integer> values = new ArrayList<>();
        for (int i = from; i < words.length; i++) {
            if (!words[i].equals(group)) {
                values.add(number(words[i]));
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * The AI script: {@code entry} lines open an entry of choices and events, numbered from 0 in
     * order. {@code pick WEIGHT KIND VALUE [push KIND CODE]} is a choice: its weight, its value
     * (kind 1 a command, kind 0 another entry to evaluate) and a code pushed for the next
     * evaluation. {@code when LEFTKIND LEFT OP RIGHTKIND RIGHT EFFECT [ARG] TARGET} is an event:
     * kinds 0 a number, 2 the enemy's register and 3 the player's (the one after), OP one of
     * {@code < = > !}, EFFECT {@code force}, {@code drop}, {@code add ARG} or {@code sub ARG} on the
     * choice TARGET. Each entry's bits start on a byte.
     */
    static void script(List<String> body, List<byte[]> entries) throws IOException {
        // The body has to open with an entry line, since picks and events go to the last entry
        // opened.
        List<List<String[]>> blocks = new ArrayList<>();
        for (String line : body) {
            String[] words = line.split("\\s+");
            if (words[0].equals("entry")) {
                blocks.add(new ArrayList<>());
            } else {
                blocks.get(blocks.size() - 1).add(words);
            }
        }
        Bits stream = new Bits();
        Bits table = new Bits();
        for (List<String[]> block : blocks) {
            // The table holds each entry's start as a byte offset in 13 bits, so no entry may
            // start past byte 8191. The offsets are exact bytes because every entry ends aligned.
            table.put(stream.length / 8, 13);
            List<String[]> picks = new ArrayList<>();
            List<String[]> whens = new ArrayList<>();
            for (String[] words : block) {
                (words[0].equals("pick") ? picks : whens).add(words);
            }
            // Four bits each cap an entry at 15 picks and 15 events, the length of the choice
            // arrays loadScript makes.
            stream.put(picks.size(), 4);
            stream.put(whens.size(), 4);
            for (String[] pick : picks) {
                boolean push = pick.length > 4;
                // A pick is 28 bits: weight 7 (0 to 127), kind 2, value 8, push flag 1, push kind
                // 2 (2 when there is no push) and code 8.
                stream.put(number(pick[1]), 7);
                stream.put(number(pick[2]), 2);
                stream.put(number(pick[3]), 8);
                stream.put(push ? 1 : 0, 1);
                stream.put(push ? number(pick[5]) : 2, 2);
                stream.put(push ? number(pick[6]) : 0, 8);
            }
            for (String[] when : whens) {
                // An event is 39 bits in the order below. The effect is word 6, and add and sub
                // take their amount from word 7. The target is always the last word, so it comes
                // after the amount when there is one.
                String effect = when[6];
                boolean amount = effect.equals("add") || effect.equals("sub");
                stream.put(amount ? number(when[7]) : 0, 3);
                stream.put(effect.equals("sub") ? 1 : 0, 2);
                stream.put(effect.equals("force") ? 0 : effect.equals("drop") ? 1 : 2, 2);
                stream.put("<=>!".indexOf(when[3]), 2);
                stream.put(number(when[1]), 2);
                stream.put(number(when[2]), 6);
                stream.put(number(when[4]), 2);
                stream.put(number(when[5]), 15);
                stream.put(1, 1);
                stream.put(number(when[when.length - 1]), 4);
            }
            stream.align();
        }
        entries.add(table.bytes());
        entries.add(stream.bytes());
    }

    /**
     * Bits written from the most significant end of 32-bit words, as ScriptVm reads them.
     */
    static final class Bits {
        final List<Integer> words = new ArrayList<>();
        int length;

        /**
         * Writes the low count bits of value, most significant first, and drops any higher bits.
         * put(5, 3) on an empty stream leaves word 0 as 0xA0000000.
         */
        void put(int value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                if (length % 32 == 0) {
                    words.add(0);
                }
                if ((value >> i & 1) != 0) {
                    int word = length / 32;
                    // The shift is 1 << (31 - length % 32), so bit 0 of the stream is the top bit
                    // of word 0.
                    words.set(word, words.get(word) | 1 << 31 - length % 32);
                }
                length++;
            }
        }

        /**
         * Pads with zero bits to the next byte, so the next entry starts on a byte as the table's
         * offsets assume.
         */
        void align() {
            while (length % 8 != 0) {
                put(0, 1);
            }
        }

        /**
         * The words, with one more at the end, since a read may look into the next word.
         */
        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            for (int word : words) {
                data.writeInt(word);
            }
            data.writeInt(0);
            return bytes.toByteArray();
        }
    }
}
