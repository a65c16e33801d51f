/*
 * Checks the resource loader against the running game: localized strings and formatted messages, a
 * group's frames being drawn and then dropped on release, and a hand-built pack read by a separate
 * copy of the game classes. The class-level setup starts the headless phone and reaches the main
 * menu once, so every test shares that running game and its loader's static state. Changes to that
 * shared state are made while holding GameController.dispatcher's lock.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

public class ResourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.toMenu();
	}

	@Test
	public void stringsFollowTheLocaleAndFormatFillsTheirFigures() {
		// Locale 2 is set only inside the lock, and locale 0 is set and loaded again before the
		// lock is released, so the rest of the run sees English again; the French string is read
		// first and checked only after that.
		synchronized (GameController.dispatcher) {
			ResourceLoader.setLocale(2);
			ResourceLoader.loadSingle(0);
			final String french = ResourceLoader.getString(7);
			ResourceLoader.setLocale(0);
			ResourceLoader.loadSingle(0);
			assertEquals("Nouvelle partie", french);
			assertEquals("New game", ResourceLoader.getString(7));
		}
		assertEquals("Your score: 4321", ResourceLoader.format(168, new String[] { "4321" }));
		assertEquals("Hits: 1\nMisses: 2\nCombo: 3\nLevel: 4\nLives: 5\nBonus: 6", ResourceLoader.format(36, new String[] { "1", "2", "3", "4", "5", "6" }));
		assertArrayEquals(new String[] { "English", "Deutsch", "Français", "Español", "Italiano", "Português" }, ResourceLoader.loadNames());
	}

	@Test
	public void aGroupsFramesAreDrawnAfterLoadingAndGoneAfterRelease() {
		// A 40 by 40 mutable image whose pixel at (20, 20) is read back after the frame is drawn
		// at that point.
		final Image image = Image.createImage(40, 40);
		final int[] pixel = new int[1];
		synchronized (GameController.dispatcher) {
			ResourceLoader.loadGroup(1);
			ResourceLoader.drawFrame(20, 20, 304, image.getGraphics());
			ResourceLoader.releaseGroup(1);
		}
		image.getRGB(pixel, 0, 1, 20, 20, 1, 1);
		// The alpha byte is masked off so only the colour is compared.
		assertEquals(0xa06040, pixel[0] & 0xFFFFFF);
		// Once group 1 is released, its object and frame 304 are gone, and reading the frame's
		// value then ends in a NullPointerException.
		assertNull(ResourceLoader.getObject(9));
		try {
			ResourceLoader.getFrameValue(304, 2);
			fail("frame 304 outlived its group");
		} catch (NullPointerException expected) {
		}
	}

	/**
	 * A pack the shipped one does not cover: a framed image whose pixels are in a file of their
	 * own, and a raw payload in the same file as its frame table. A fresh copy of the classes,
	 * loaded from here first, reads it.
	 */
	@Test
	public void aPackReadsPixelsFromASeparateFileAndRawPayloads() throws Exception {
		final File dir = this.folder.getRoot();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// File a starts with a table of eight shorts and the name pic.png ended by a zero byte,
		// which is 16 plus 8, so 24 bytes in all; the three payload bytes therefore begin at
		// offset 24.
		out.writeShort(400);
		out.writeShort(401);
		for (int i = 0; i < 6; i++) {
			out.writeShort(new int[] { 1, 1, 3, 3, 1, 1 }[i]);
		}
		out.write("pic.png\0".getBytes("US-ASCII"));
		out.write(new byte[] { 7, 8, 9 });
		write(new File(dir, "a"), bytes.toByteArray());
		final BufferedImage pic = new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(pic, "png", new File(dir, "pic.png"));
		bytes.reset();
		// File h holds 64 entries of an int, a UTF name and an int; only entries 1 and 58 name
		// file a, and entry 58 gives 24 and 3, which match the offset and length of the payload.
		for (int i = 0; i < 64; i++) {
			out.writeInt(i == 58 ? 24 : 0);
			out.writeUTF(i == 1 || i == 58 ? "a" : "");
			out.writeInt(i == 1 ? 24 : i == 58 ? 3 : 0);
		}
		write(new File(dir, "h"), bytes.toByteArray());
		bytes.reset();
		// File g is four shorts: 2, 1, 58 and 0; group 0, loaded below, yields the image and the
		// payload as its two elements.
		out.writeShort(2);
		out.writeShort(1);
		out.writeShort(58);
		out.writeShort(0);
		write(new File(dir, "g"), bytes.toByteArray());

		// Classes without a dot in their name, which are the game's, are defined again from
		// target/classes instead of being taken from the parent, so this copy has its own static
		// state. Resources are looked up in the temporary folder first, so its a, h and g take the
		// place of the shipped files.
		final ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(), new File("target/classes").toURI().toURL() }, getClass().getClassLoader()) {
			protected synchronized Class loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
				if (name.indexOf('.') >= 0) {
					return super.loadClass(name, resolve);
				}
				final Class loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}

			public URL getResource(final String name) {
				final URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		};
		final Object[] group;
		final Class loaderClass = loader.loadClass("ResourceLoader");
		synchronized (GameController.dispatcher) {
			final MIDlet midlet = (MIDlet) loader.loadClass("RMIDlet").newInstance();
			MIDletBridge.setThreadMIDletContext(null);
			loader.loadClass("App").getField("midlet").set(null, midlet);
			// The new MIDlet is current only while init and loadGroup run; the running one is put
			// back in the finally block, so the emulated game keeps its own MIDlet even if a call
			// fails.
			final MIDlet running = MIDletBridge.getCurrentMIDlet();
			MIDletBridge.setCurrentMIDlet(midlet);
			try {
				loaderClass.getMethod("init").invoke(null);
				group = (Object[]) loaderClass.getMethod("loadGroup", int.class).invoke(null, 0);
			} finally {
				MIDletBridge.setCurrentMIDlet(running);
			}
		}
		assertTrue(group[0] instanceof Image);
		assertEquals(5, ((Image) group[0]).getWidth());
		assertArrayEquals(new byte[] { 7, 8, 9 }, (byte[]) group[1]);
		assertEquals(3, ((Integer) loaderClass.getMethod("getFrameValue", int.class, int.class).invoke(null, 400, 3)).intValue());
	}

	/**
	 * Writes all the bytes to the file, replacing any earlier one.
	 */
	private static void write(final File file, final byte[] bytes) throws Exception {
		final FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}
}
