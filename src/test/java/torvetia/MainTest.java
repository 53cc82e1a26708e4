/*
 * Runs the installer's constructor end to end against a temporary home folder, serving zip
 * archives either as file: URLs or from a local HTTP server, and clicks its Swing dialog buttons
 * from the test thread. A security manager set once for the whole class turns System.exit into an
 * Exit error, so only the constructor's own thread ends, not the JVM. Each test first calls home()
 * to point user.home and Main's statics at a fresh folder, then start(), then answers the dialogs
 * in the order the code shows them. It then joins the thread and checks what is left in the
 * install and archive folders.
 */
package torvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * SecurityManager and setSecurityManager are deprecated for removal in newer JDKs; this silences
 * those warnings.
 */
@SuppressWarnings("removal")
class MainTest {

	/** Thrown in place of System.exit: an Error, so that the code's catch (Exception) blocks pass it on. */
	static class Exit extends Error {
		Exit () {
			super("System.exit");
		}
	}

	/**
	 * Saved before any test changes user.home, so allowExit can put it back.
	 */
	static String realHome;
	@TempDir Path temp;
	/**
	 * Recomputed by home(): install is the folder passed to the constructor, and archive is where
	 * the checks expect replaced files and the log.
	 */
	File install, archive;

	@BeforeAll
	static void stopExit () {
		realHome = System.getProperty("user.home");
		// Only checkExit throws, and the empty checkPermission overrides let every other operation
		// through, so a System.exit in any thread raises Exit in that thread.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkExit (int status) {throw new Exit();}
			@Override public void checkPermission (Permission perm) {}
			@Override public void checkPermission (Permission perm, Object context) {}
		});
	}

	@AfterAll
	static void allowExit () {
		// Clearing the manager is allowed only because checkPermission above permits everything.
		System.setSecurityManager(null);
		System.setProperty("user.home", realHome);
	}

	@BeforeEach
	void setUp () {
		// JUnit gives each test method its own temp folder, so files from one test never reach
		// another.
		home(temp);
	}

	/** Sets the statics and user.home as main() does on a Mac, with the home in the given folder. */
	void home (Path home) {
		System.setProperty("user.home", home.toString());
		Main.productName = "FirstBase";
		Main.separator = "/";
		// location ends with the separator, so appending the product name gives the install path;
		// for example, home /tmp/j1 gives /tmp/j1/Applications/FirstBase.
		Main.location = home + "/Applications/";
		install = new File(Main.location + "FirstBase");
		archive = new File(Main.location + "FirstBaseUpdateArchive");
	}

	/** Runs the constructor as main() does, in its own thread, as its dialogs block until answered. */
	Thread start (boolean update, String url) {
		// Set before the thread starts, so the constructor sees the same mode as its name
		// argument.
		Main.isUpdate = update;
		Thread main = new Thread(() -> {
			try {
				// Catching Exit lets the thread end quietly when the code exits; any other
				// throwable still surfaces as uncaught.
				new Main(update ? "FirstBase_Update" : "FirstBase_Installer", Main.location + "FirstBase", Main.location + "FirstBase/Extensions", url, false);
			} catch (Exit e) {}
		});
		main.start();
		return main;
	}

	/** Clicks the button of the showing dialog that has it, and returns the dialog's title. */
	static String answer (String button) throws Exception {
		// Polls 300 times at 100 ms, about 30 seconds, before failing the test.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				// Only showing JDialogs are searched, so frames and hidden dialogs are skipped.
				JButton b = w instanceof JDialog && w.isShowing() ? find(w, button) : null;
				if (b != null) {
					Thread.sleep(300); //a click before the dialog's shown event is lost: JOptionPane resets its value then
					// The click runs on the event thread, while the title is read at once so the
					// caller can check which dialog it answered.
					SwingUtilities.invokeLater(b::doClick);
					return ((JDialog) w).getTitle();
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog with " + button);
	}

	static JButton find (Container c, String text) {
		for (Component child : c.getComponents()) {
			// Depth-first search; the first button whose text matches exactly is returned.
			if (child instanceof JButton && text.equals(((JButton) child).getText())) return (JButton) child;
			JButton b = child instanceof Container ? find((Container) child, text) : null;
			if (b != null) return b;
		}
		return null;
	}

	/** A zip of name and content pairs, the content a String or bytes; a name ending in / is a folder. */
	static byte[] zip (Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Entries alternate name and content, so an odd count throws
			// ArrayIndexOutOfBoundsException on the last name.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				// A folder entry is paired with "" so it gets zero bytes; content that is neither
				// a String nor a byte[] throws ClassCastException.
				zip.write(entries[i+1] instanceof String ? ((String) entries[i+1]).getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i+1]);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	String url (byte[] zip) throws IOException {
		// The archive goes into the test's temp folder, and its file: URI is used as the download
		// address, so no network is needed.
		Path file = Files.createTempFile(temp, "download", ".zip");
		Files.write(file, zip);
		return file.toUri().toString();
	}

	static byte[] random (int size) {
		byte[] bytes = new byte[size];
		// Seed 1 gives the same bytes on every run, and random bytes barely compress, so the entry
		// keeps the zip about that large.
		new Random(1).nextBytes(bytes);
		return bytes;
	}

	static String read (File folder, String name) throws IOException {
		return Files.readString(new File(folder, name).toPath());
	}

	static void write (File folder, String name, String content) throws IOException {
		File f = new File(folder, name);
		// Creates missing parents such as the install folder itself or its Extensions subfolder.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content);
	}

	@Test
	void freshInstallUnpacksTheArchive () throws Exception {
		// Besides real content, the archive holds entries the checks below expect to be skipped:
		// __MACOSX, names starting with ._, .DS_Store and an empty file.
		Thread main = start(false, url(zip("a.txt", "A", "sub/", "", "sub/b.txt", "B", "Extensions/", "", "Extensions/ext.txt", "E",
			"FirstBase For Mac OS X.app/Contents/MacOS/FirstBase", "#!/bin/sh", "empty.txt", "",
			"__MACOSX/", "", "__MACOSX/._a.txt", "M", "._x", "M", ".DS_Store", "M")));
		assertEquals("FirstBase Installer", answer("Exit"));
		// join gives up after 30 seconds without failing; the file checks then fail if the work
		// did not finish.
		main.join(30000);

		assertEquals("A", read(install, "a.txt"));
		assertEquals("B", read(install, "sub/b.txt"));
		assertEquals("E", read(install, "Extensions/ext.txt"));
		assertTrue(new File(install, "FirstBase For Mac OS X.app/Contents/MacOS/FirstBase").canExecute());
		// ext.txt is looked for at the top level to show that Extensions content stays under
		// Extensions.
		for (String skipped : new String[] {"ext.txt", "empty.txt", "__MACOSX", "._x", ".DS_Store"})
			assertFalse(new File(install, skipped).exists(), skipped);
		assertTrue(temp.resolve("Documents/FB_PDFs").toFile().isDirectory());
		assertTrue(temp.resolve("Documents/FB_Backup").toFile().isDirectory());
		assertTrue(new File(archive, "log.txt").length() > 0);
	}

	@Test
	void updateMovesReplacedFilesIntoTheArchive () throws Exception {
		write(install, "a.txt", "old");
		write(install, "Extensions/ext.txt", "old ext");
		Thread main = start(true, url(zip("a.txt", "new", "Extensions/", "", "Extensions/ext.txt", "new ext")));
		// An update first asks for confirmation, then shows its closing dialog.
		assertEquals("FirstBase: Update System", answer("Start Update"));
		assertEquals("FirstBase Updater", answer("Exit"));
		main.join(30000);

		// The replaced files go into a single subfolder of the archive, so one run leaves exactly
		// one.
		File[] dated = archive.listFiles(File::isDirectory);
		assertEquals(1, dated.length);
		assertEquals("old", read(dated[0], "a.txt"));
		assertEquals("old ext", read(dated[0], "Extensions/ext.txt"));
		assertEquals("new", read(install, "a.txt"));
		assertEquals("new ext", read(install, "Extensions/ext.txt"));
	}

	@Test
	void decliningTheUpdateChangesNothing () throws Exception {
		write(install, "a.txt", "old");
		Thread main = start(true, url(zip("a.txt", "new", "b.txt", "B")));
		assertEquals("FirstBase: Update System", answer("Do Not Update"));
		assertEquals("FirstBase: Update Cancelled", answer("OK"));
		main.join(30000);

		assertEquals("old", read(install, "a.txt"));
		assertFalse(new File(install, "b.txt").exists());
		// Declining must not even create the archive folder.
		assertFalse(archive.exists());
	}

	@Test
	void failureRollsBack () throws Exception {
		// Two failing downloads: the first half of a valid zip, cut off partway through, and a zip
		// whose last entry ../x would land beside the install folder, in location.
		byte[] whole = zip("a.txt", "new", "newdir/", "", "newdir/c.txt", "C", "big.bin", random(100000));
		List<byte[]> zips = Arrays.asList(Arrays.copyOf(whole, whole.length / 2), zip("newdir/", "", "newdir/c.txt", "C", "a.txt", "new", "../x", "X"));
		for (byte[] zip : zips) {
			// Each case gets its own home, so the second starts without the first's folders;
			// indexOf matches by identity here, since arrays don't override equals.
			home(Files.createDirectory(temp.resolve("home" + zips.indexOf(zip))));
			write(install, "a.txt", "old");
			Thread main = start(true, url(zip));
			assertEquals("FirstBase: Update System", answer("Start Update"));
			assertEquals("FirstBase: Update Failed", answer("OK"));
			main.join(30000);

			assertEquals("old", read(install, "a.txt"));
			assertFalse(new File(install, "newdir").exists());
			assertFalse(new File(install, "big.bin").exists());
			assertFalse(new File(Main.location, "x").exists());
			// Shows that the failed run closed every file it had opened in the install folder.
			assertFalse(heldOpen(install));
		}
	}

	/** Whether this process still holds a file in the folder open. */
	static boolean heldOpen (File folder) {
		// Each entry is a symbolic link to an open file; listFiles returns null where /proc is
		// absent, so this only works on Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(folder.getPath())) return true;
			} catch (IOException e) {} //closed since it was listed
		}
		return false;
	}

	@Test
	void closingTheWindowRollsBack () throws Exception {
		write(install, "a.txt", "old");
		byte[] zip = zip("a.txt", "new", "newdir/", "", "newdir/c.txt", "C", "big.bin", random(200000));
		CountDownLatch closed = new CountDownLatch(1);
		// Port 0 picks a free port, bound to loopback only.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The full length is announced but only half is sent, then the handler blocks on the
			// latch, so the download stalls partway through big.bin.
			exchange.sendResponseHeaders(200, zip.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(zip, 0, zip.length / 2);
				out.flush();
				closed.await();
				out.write(zip, zip.length / 2, zip.length - zip.length / 2);
			} catch (InterruptedException e) {}
		});
		server.start();
		Thread main = start(false, "http://127.0.0.1:" + server.getAddress().getPort() + "/FirstBase_Installer_Mac.zip");
		try {
			File big = new File(install, "big.bin");
			// Waits up to 30 seconds for big.bin to appear, proving the install is mid-stream.
			for (int i = 0; i < 300 && !big.exists(); i++) Thread.sleep(100);
			assertTrue(big.exists());
			assertTrue(temp.resolve("Documents/FB_PDFs").toFile().isDirectory());
			assertTrue(temp.resolve("Documents/FB_Backup").toFile().isDirectory());
			JFrame frame = (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JFrame && w.isShowing()).findFirst().get();
			// Sends the same close event as the window's close button, on the event thread.
			SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			assertEquals("FirstBase: Update Aborted", answer("OK"));
		} finally {
			// Releasing the latch lets the blocked handler finish, so the thread join and server
			// stop don't hang.
			closed.countDown();
			main.join(30000);
			server.stop(0);
		}

		assertEquals("old", read(install, "a.txt"));
		assertFalse(new File(install, "newdir").exists());
		assertFalse(new File(install, "big.bin").exists());
	}

	@Test
	void downloadedBytesAreCountedOnce () throws IOException {
		// Five zero bytes read to the end must be reported as exactly 5.
		MyStream download = new MyStream(new ByteArrayInputStream(new byte[5]));
		download.readAllBytes();
		assertEquals(5, download.getTotalBytes());
	}

	@Test
	void picturesAreShownNotInstalled () throws Exception {
		// Windows open before the run are recorded so the new frame can be told apart from earlier
		// tests' frames.
		List<Window> before = Arrays.asList(Window.getWindows());
		Thread main = start(false, url(zip("_Pictures/", "", "_Pictures/one.png", png(40, 30), "_Pictures/two.png", png(20, 10), "a.txt", "A")));
		assertEquals("FirstBase Installer", answer("Exit"));
		main.join(30000);

		JFrame frame = (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JFrame && !before.contains(w)).findFirst().get();
		Component images = ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.NORTH);
		assertNotNull(images);
		// Matches the first, larger picture, 40 by 30.
		assertEquals(new Dimension(40, 30), images.getPreferredSize());
		assertEquals("A", read(install, "a.txt"));
		assertFalse(new File(install, "_Pictures").exists());
	}

	static byte[] png (int width, int height) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A blank RGB image; only its size matters to the checks.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
		return bytes.toByteArray();
	}
}
