import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step, run by the java launcher: packs the plain-text sources beside it into the jar's root
 * resources in the formats that ResourceLoader and Layout.load read. "/h" lists 64 payloads (offset,
 * file, size), "/g" the two group tables, "/m" the menus. Payload 0 is the string block, each
 * framed image payload its frame table and a plain one-colour PNG (the art is a placeholder).
 * Usage: java Packer.java SOURCE_DIR OUTPUT_DIR
 */
public class Packer {

	/**
	 * Every id in strings.txt must be below STRINGS, and every line needs an id and LOCALES texts.
	 */
	static final int STRINGS = 233;
	static final int LOCALES = 6;

	public static void main(String[] args) throws IOException {
		File src = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		// There are 64 payload slots, so a payload number of 64 or more in frames.txt throws.
		String[] paths = new String[64];
		int[] sizes = new int[64];
		List<List<Integer>> groups = new ArrayList<>();
		groups.add(new ArrayList<>());
		groups.add(new ArrayList<>());

		byte[] strings = packStrings(lines(new File(src, "strings.txt")));
		write(new File(out, "0"), strings);
		paths[0] = "0";
		sizes[0] = strings.length;
		// The string block goes in group 0, which App loads at start.
		groups.get(0).add(0);

		// payload -> its group, colour and frames (id -> w, h, offset x, offset y)
		Map<Integer, int[]> kinds = new TreeMap<>();
		Map<Integer, TreeMap<Integer, int[]>> frames = new TreeMap<>();
		for (String line : lines(new File(src, "frames.txt"))) {
			String[] f = line.split("\\s+");
			int payload = Integer.parseInt(f[0]);
			// Field 1 is the group, only 0 or 1, and field 2 the colour in hex. For a payload
			// named on several lines, the last line sets these.
			kinds.put(payload, new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2], 16) });
			String[] range = f[3].split("-");
			int w = Integer.parseInt(f[4]);
			int h = Integer.parseInt(f[5]);
			// The offset defaults to the frame's centre; a 24 by 16 frame gives 12,8.
			int ox = f.length > 6 ? Integer.parseInt(f[6]) : w / 2;
			int oy = f.length > 7 ? Integer.parseInt(f[7]) : h / 2;
			int first = Integer.parseInt(range[0]);
			int last = Integer.parseInt(range[range.length - 1]);
			for (int id = first; id <= last; id++) {
				// A later line for the same payload and id replaces the earlier frame.
				frames.computeIfAbsent(payload, k -> new TreeMap<>()).put(id, new int[] { w, h, ox, oy });
			}
		}
		for (Map.Entry<Integer, TreeMap<Integer, int[]>> e : frames.entrySet()) {
			int payload = e.getKey();
			byte[] entry = packImage(e.getValue(), kinds.get(payload)[1]);
			paths[payload] = String.valueOf(payload);
			sizes[payload] = entry.length;
			write(new File(out, paths[payload]), entry);
			groups.get(kinds.get(payload)[0]).add(payload);
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		for (int i = 0; i < 64; i++) {
			// The offset is always 0, so each payload is found by its file name.
			dos.writeInt(0);
			// An unused slot has an empty name and size 0.
			dos.writeUTF(paths[i] == null ? "" : paths[i]);
			dos.writeInt(sizes[i]);
		}
		write(new File(out, "h"), bytes.toByteArray());

		bytes.reset();
		for (List<Integer> group : groups) {
			// Each group is written as a count, then its payload numbers.
			dos.writeShort(group.size());
			for (int payload : group) {
				dos.writeShort(payload);
			}
		}
		write(new File(out, "g"), bytes.toByteArray());

		write(new File(out, "m"), packMenus(lines(new File(src, "menus.txt"))));
	}

	/**
	 * Six locale names, each with the offset of its strings counted from the end of the names,
	 * then each locale's 233 strings. The first line names the locales; each other line is an id
	 * and its six texts, tab-separated, with \n for a line break.
	 */
	static byte[] packStrings(List<String> lines) throws IOException {
		String[] names = lines.get(0).split("\t");
		String[][] texts = new String[LOCALES][STRINGS];
		for (String[] locale : texts) {
			// Filled first so that ids missing from the file still write an empty string and keep
			// every later string at its index.
			java.util.Arrays.fill(locale, "");
		}
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split("\t");
			for (int l = 0; l < LOCALES; l++) {
				// split drops trailing empty fields, so each line must end with a non-empty text
				// or this index throws.
				texts[l][Integer.parseInt(f[0])] = f[l + 1].replace("\\n", "\n");
			}
		}
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		DataOutputStream block = new DataOutputStream(blocks);
		int[] offsets = new int[LOCALES];
		for (int l = 0; l < LOCALES; l++) {
			// Offsets are counted from the start of the blocks, that is, from the end of the
			// names.
			offsets[l] = block.size();
			for (String text : texts[l]) {
				// writeUTF writes a two-byte length, so one text may take at most 65535 encoded
				// bytes.
				block.writeUTF(text);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		for (int l = 0; l < LOCALES; l++) {
			dos.writeUTF(names[l]);
			dos.writeInt(offsets[l]);
		}
		dos.write(blocks.toByteArray());
		return bytes.toByteArray();
	}

	/**
	 * First and last (exclusive) frame id, six shorts a frame (source x, y, width, height, offset
	 * x, y), an empty 8-byte file name (the pixels follow), then the PNG. Every frame takes the
	 * image's top left corner.
	 */
	static byte[] packImage(TreeMap<Integer, int[]> frames, int colour) throws IOException {
		// The image is at least 1 by 1 and as large as the largest frame.
		int w = 1;
		int h = 1;
		for (int[] f : frames.values()) {
			w = Math.max(w, f[0]);
			h = Math.max(h, f[1]);
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(colour));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		dos.writeShort(frames.firstKey());
		dos.writeShort(frames.lastKey() + 1);
		// Every id from first to last needs a frame; a gap in the ranges leaves f null and throws.
		for (int id = frames.firstKey(); id <= frames.lastKey(); id++) {
			int[] f = frames.get(id);
			dos.writeShort(0);
			dos.writeShort(0);
			for (int v : f) {
				dos.writeShort(v);
			}
		}
		dos.write(new byte[8]);
		ImageIO.write(image, "png", dos);
		return bytes.toByteArray();
	}

	/**
	 * A magic int, then a record a menu: label text id, icon id, an unused int, the soft keys
	 * (index 1-based, text id, action, param) and the items (kind, a frame count for kind 2, text
	 * id, icon id and alignment a frame, action, and a param unless kind 2).
	 */
	static byte[] packMenus(List<String> lines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		dos.writeInt(0x4D454E55);
		List<String> keys = new ArrayList<>();
		List<String> items = new ArrayList<>();
		// The closing "menu" line flushes the last menu's keys and items. Having no second field,
		// it writes no header. This adds to the caller's list.
		lines.add("menu");
		for (String line : lines) {
			String[] f = line.split("\\s+");
			if (f[0].equals("key")) {
				keys.add(line);
			} else if (f[0].equals("item")) {
				items.add(line);
			} else {
				// A header line ends the previous menu: its keys and items are written before the
				// new header.
				if (!keys.isEmpty() || !items.isEmpty()) {
					dos.writeInt(keys.size());
					for (String key : keys) {
						String[] k = key.split("\\s+");
						dos.writeByte(Integer.parseInt(k[1]));
						for (int i = 2; i < 5; i++) {
							dos.writeShort(Integer.parseInt(k[i]));
						}
					}
					dos.writeShort(items.size());
					for (String item : items) {
						String[] t = item.split("\\s+");
						int kind = Integer.parseInt(t[1]);
						dos.writeByte(kind);
						if (kind == 2) {
							// The frame count is the number of fields after the fifth.
							dos.writeShort(t.length - 5);
						}
						// Each frame is written as text id, icon -1, and the alignment from field
						// 4.
						for (int i = 5; i < t.length; i++) {
							dos.writeShort(Integer.parseInt(t[i]));
							dos.writeShort(-1);
							dos.writeInt(Integer.parseInt(t[4]));
						}
						dos.writeShort(Integer.parseInt(t[2]));
						if (kind != 2) {
							dos.writeShort(Integer.parseInt(t[3]));
						}
					}
					keys.clear();
					items.clear();
				}
				// A menu header: label text id, icon id, then the unused int.
				if (f.length > 1) {
					dos.writeShort(Integer.parseInt(f[1]));
					dos.writeShort(Integer.parseInt(f[2]));
					dos.writeInt(0);
				}
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * The file's lines, less blank lines and # comments.
	 */
	static List<String> lines(File file) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			// Only a "#" in the first column starts a comment.
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				lines.add(line);
			}
		}
		return lines;
	}

	static void write(File file, byte[] bytes) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(bytes);
		}
	}
}
