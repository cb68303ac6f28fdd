/*
 * Tests MainMidlet end to end inside a headless MicroEmulator whose file system lives in a
 * temporary home folder. start runs once: it lays out the drive folders, points user.home at them,
 * copies the emulator's log into a shared buffer and launches the MIDlet. Each test then drives
 * that one running MIDlet through choose, select and command, which settle the event queue before
 * current, entries or dismiss read the screen. A test that fills the unpack folder deletes it
 * before ending, so later tests see the same starting files.
 */
package app.cydavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts MainMidlet once in MicroEmulator and drives it by the select key and the screens'
 * commands. Thoát ends the MIDlet, so the tests run by name and its test comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMidletTest {

	/**
	 * Created before start and deleted after the last test; it becomes user.home, so every drive
	 * folder the emulator uses lies inside it.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/**
	 * Holds every emulator log message, one per line; its own monitor guards it, and notifyAll
	 * wakes a waiting logged call.
	 */
	private static final StringBuffer log = new StringBuffer();
	private static MIDlet midlet;
	/**
	 * photos, unpack and packed sit on the C: drive folder, photosOnE on the E: drive folder.
	 */
	private static File photos, unpack, packed, photosOnE;

	@BeforeClass
	public static void start() throws Exception {
		// Drive folders under this one appear to the MIDlet as roots, which is why the alerts
		// checked below name C:/.
		File drives = new File(home.getRoot(), ".microemulator/filesystem");
		photos = new File(drives, "c:/predefgallery/predefphotos");
		unpack = new File(photos, "unpack");
		packed = new File(photos, "packed");
		photosOnE = new File(drives, "e:/DCIM/Photos");
		// mkdirs returns false for a folder that already exists, so this also proves the home
		// folder starts empty.
		assertTrue(photos.mkdirs() && photosOnE.mkdirs());
		// Both properties are set before Headless.main so the launched emulator sees them.
		System.setProperty("user.home", home.getRoot().getPath());
		System.setProperty("java.awt.headless", "true");
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				synchronized (log) {
					log.append(event.getMessage()).append('\n');
					log.notifyAll();
				}
			}
		});
		Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem",
				"--appclassloader", "system", "app.cydavo.MainMidlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		// Lets the MIDlet's first screen become current before any test reads it.
		settle();
	}

	@Test
	public void browseGoesUpAndCancels() throws Exception {
		assertTrue(new File(photosOnE, "empty").mkdir());
		choose("Giải nén");
		// Only DCIM/ is listed at the top level, and Trở về there keeps the same listing.
		assertEquals("DCIM/", entries());
		command("Trở về");
		assertEquals("DCIM/", entries());
		choose("DCIM/");
		choose("Photos/");
		// Đồng ý in an empty folder stays there
		choose("empty/");
		command("Đồng ý");
		assertEquals("", entries());
		command("Trở về");
		command("Trở về");
		assertEquals("Photos/", entries());
		command("Trở về");
		assertEquals("DCIM/", entries());
		command("Hủy bỏ");
		assertEquals("TeamImage C:/", current().getTitle());
	}

	@Test
	public void giaiNenRestoresWhatNenPacked() throws Exception {
		byte[] a = write(new File(unpack, "a.jpg"), "first photo");
		byte[] b = write(new File(unpack, "b.png"), "second");
		choose("Nén");
		dismiss();
		// Moves the fresh archive under E: and gives it a .pak name so the browser can pick it.
		Files.move(packed.toPath(), new File(photosOnE, "team.pak").toPath());
		deleteUnpack();
		write(new File(photosOnE, "note.txt"), "not an archive");
		// The second entry's name tries to climb out of the unpack folder.
		Files.write(new File(photosOnE, "bad.pak").toPath(), archive("c.jpg", "../x"));

		choose("Giải nén");
		choose("DCIM/");
		choose("Photos/");
		choose("team.pak");
		assertEquals("File được giải nén thành công!\nThư mục C:/predefgallery/predefphotos/unpack/",
				dismiss());
		assertArrayEquals(a, Files.readAllBytes(new File(unpack, "a.jpg").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(unpack, "b.png").toPath()));

		choose("note.txt");
		assertEquals("Có lỗi khi đọc file!", dismiss());
		// every name is checked before any is written
		choose("bad.pak");
		assertEquals("Không thể ghi files!", dismiss());
		// Neither the valid first entry nor the climbing second one reached the disk.
		assertFalse(new File(unpack, "c.jpg").exists() || new File(photos, "x").exists());

		// Two Trở về climb from Photos/ to DCIM/ and then to the top; Hủy bỏ returns to the menu.
		command("Trở về");
		command("Trở về");
		command("Hủy bỏ");
		deleteUnpack();
	}

	@Test
	public void kiemTraPBAsksTheHostToOpenThePage() throws Exception {
		Displayable menu = current();
		choose("Kiểm tra PB");
		assertTrue(logged("MIDlet requests that the device handle the following URL: http://cydavo.example/"));
		// Opening the page leaves the menu as the current screen.
		assertSame(menu, current());
	}

	@Test
	public void nenPacksTheUnpackFolder() throws Exception {
		write(new File(unpack, "one.jpg"), "12345");
		write(new File(unpack, "two.jpg"), "abc");
		choose("Nén");
		assertEquals("Nén thành công\nFile C:/predefgallery/predefphotos/packed", dismiss());
		byte[] archive = Files.readAllBytes(packed.toPath());
		// count, then per file a name length, the name and a two-byte size, then the contents
		assertEquals(2, archive[0]);
		// With seven-byte names one.jpg and two.jpg: 1 count byte + 2 × 10 header bytes + 5 + 3
		// content bytes = 29.
		assertEquals(1 + 2 * (1 + 7 + 2) + 5 + 3, archive.length);

		// with no unpack folder, the archive stays and OK returns to the menu
		deleteUnpack();
		Displayable menu = current();
		choose("Nén");
		assertEquals("Chưa giải nén mờ =.='", dismiss());
		assertArrayEquals(archive, Files.readAllBytes(packed.toPath()));
		assertSame(menu, current());

		// a photo too big for the two-byte size field fails the packing
		assertTrue(unpack.mkdir());
		// 70000 is above 65535, the largest value a two-byte size can hold.
		Files.write(new File(unpack, "big.jpg").toPath(), new byte[70000]);
		choose("Nén");
		assertEquals("Nén thất bại\n=.='", dismiss());
		deleteUnpack();
	}

	@Test
	public void startShowsTheMenu() throws Exception {
		assertEquals("TeamImage C:/", current().getTitle());
		assertEquals("Giải nén,Nén,Kiểm tra PB,Thoát", entries());
	}

	@Test
	public void thoatDestroysTheMidlet() throws Exception {
		// Uses select alone and then waits on the log, because the host reports the destruction
		// from its own threads.
		select("Thoát");
		assertTrue(logged("notifyDestroyed") && logged("destroyMIDletContext"));
	}

	// Waits out the host's event queue twice, since a setCurrent made by an event is queued too.
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			// The result of await is ignored, so a queue that stays busy past five seconds lets
			// the test go on.
			done.await(5, TimeUnit.SECONDS);
		}
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	private static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	private static String entries() {
		// Fails with a ClassCastException when the current screen is not a List, such as an alert.
		List list = (List) current();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
			sb.append(i > 0 ? "," : "").append(list.getString(i));
		return sb.toString();
	}

	private static void choose(String entry) throws InterruptedException {
		select(entry);
		settle();
	}

	// Highlights the entry and presses the select key.
	private static void select(String entry) {
		List list = (List) current();
		// Searches from the last entry down, so with duplicates the last match wins; an absent
		// entry drives i below zero and getString throws.
		int i = list.size() - 1;
		while (!list.getString(i).equals(entry))
			i--;
		list.setSelectedIndex(i, true);
		DisplayAccess display = display();
		display.keyPressed(-5);
		display.keyReleased(-5);
	}

	// The host logs from threads of its own, so this waits up to five seconds for the text.
	private static boolean logged(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		synchronized (log) {
			// wait(100) returns at least every 100 ms, so the deadline is checked even when no
			// message arrives.
			while (log.toString().indexOf(text) < 0 && System.currentTimeMillis() < end)
				log.wait(100);
			return log.toString().indexOf(text) >= 0;
		}
	}

	private static void command(String label) throws InterruptedException {
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			CommandUI ui = (CommandUI) commands.elementAt(i);
			// Fires the first command whose label matches, with the current screen as the source.
			if (ui.getCommand().getLabel().equals(label)) {
				display().commandAction(ui.getCommand(), current());
				settle();
				return;
			}
		}
		// Reaching here means the label is not among the current screen's commands, which fails
		// the test.
		throw new AssertionError("no command " + label);
	}

	// Returns the current alert's text and presses its OK.
	private static String dismiss() throws InterruptedException {
		// The text is read before OK, because pressing OK replaces the alert.
		String text = ((Alert) current()).getString();
		command("OK");
		return text;
	}

	private static byte[] write(File file, String content) throws Exception {
		byte[] bytes = content.getBytes("UTF-8");
		// Recreates the unpack folder when deleteUnpack has removed it.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	// An archive in PackedArchive's layout, one byte of content per name.
	private static byte[] archive(String first, String second) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String[] names = { first, second };
		out.writeByte(names.length);
		for (int i = 0; i < names.length; i++) {
			// The names are plain ASCII; each name and the content pass through
			// PackedArchive.xorTransform, as archives written by the MIDlet do.
			byte[] name = names[i].getBytes();
			PackedArchive.xorTransform(name);
			out.writeByte(name.length);
			out.write(name);
			// Each entry claims one byte, so the two bytes of data that follow cover both entries.
			out.writeShort(1);
		}
		byte[] data = { 1, 2 };
		PackedArchive.xorTransform(data);
		out.write(data);
		return bytes.toByteArray();
	}

	private static void deleteUnpack() {
		// listFiles returns null once the folder is gone; only top-level files are removed, which
		// is enough for the flat folders these tests create.
		File[] files = unpack.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		unpack.delete();
	}
}
