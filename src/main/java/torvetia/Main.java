/*
 * Installs or updates a desktop application by streaming a zip from a download URL derived from
 * the running jar's name and unpacking it into a per-platform install folder. main works out the
 * product name, the mode and the paths, and hands them to the constructor, which does the work.
 * Each file it replaces is first moved into a timestamped archive folder, and changes are recorded
 * as Undo steps. A failure or a closed progress window replays those steps in reverse to restore
 * the previous state. On success it makes a desktop shortcut and offers to launch the installed
 * program.
 */
package torvetia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class Main extends WindowAdapter {
	
	static String productName;
	/**
	 * Set by windowClosing on the event thread and polled by the unpack loop, hence volatile.
	 */
	volatile boolean userCancel = false;
	/**
	 * Rollback steps in the order the changes were made; rollBack runs them from last to first.
	 */
	List<Undo> undoList = new ArrayList<>();
	/**
	 * True in updater mode, which asks the user to quit the program first and skips the
	 * first-install setup.
	 */
	static boolean isUpdate;
	static File logFile;
	/**
	 * Used for log timestamps and for each run's archive subfolder name; it contains no colons,
	 * which Windows forbids in folder names.
	 */
	static final SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH.mm.ss");
	/**
	 * Kept as a field so that windowClosing can close it and make the constructor's pending read
	 * fail.
	 */
	ZipInputStream zipStream;
	static String location;	
	static String separator;
	
	/**
	 * Shows a modal error box and then ends the JVM, so callers never continue past it.
	 */
	protected static void errorDialog (String title, String message) {
		JOptionPane.showMessageDialog(null, message, productName + ": " + title, JOptionPane.ERROR_MESSAGE);
		System.exit(0);
	}

	/**
	 * Appends one timestamped line, opening and closing the file on each call. Any IOException,
	 * such as the log folder not existing yet, is swallowed and the line is lost.
	 */
	static final void log (String msg) {
		FileWriter fw = null;
		try{
			fw = new FileWriter(logFile, true);
			fw.write(dateFormat.format(new Date()) + ": " + msg + "\r\n");
		} catch (IOException ex) {/*If error thrown, then we cannot log into log file, silly job to try again.*/}
		finally {
			try{
				if (fw!=null) fw.close();
			} catch (IOException ex) {}
		}
	}

	public static void main(String[] args) throws URISyntaxException {
		
		//Find JarName/Extract Relative Location of Parent of Installed Main Folder
		String jarFile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
		separator = System.getProperty("file.separator");
		// Drops the four-character extension: "Acme Updater 3.jar" becomes "Acme Updater 3".
		jarFile = jarFile.substring(0,jarFile.length()-4);
		// Cuts off a trailing run of non-letters plus one separator before it, so "Acme Updater 3"
		// loses " 3". A name that ends in a letter only has an empty match at its end and stays
		// whole.
		jarFile = Pattern.compile("\\W?[^A-Za-z]*$").split(jarFile)[0];
		String updateURI;
		
		// The two exact installer names download the platform installer archive, Mac when the
		// separator is "/" and Win otherwise. Any other name downloads a zip named after the jar,
		// with spaces turned into underscores.
		if (jarFile.equals("FirstBase_Installer") || jarFile.equals("FirstBase Installer")) {
			isUpdate = false; //Its the installer specifically
			updateURI = "http://dl.vendor-downloads.example/firstbase/installs/FirstBase_Installer_"+(separator.equals("/")?"Mac":"Win")+".zip";
		} else {
			isUpdate = !jarFile.contains("Installer"); //Update mode unless the jar name contains "Installer"
			updateURI = "http://dl.vendor-downloads.example/firstbase/installs/" + jarFile.replaceAll(" ","_") + ".zip";
		}
		// "Acme_Updater" and "Acme Updater" both give "Acme".
		productName = jarFile.split(" |_")[0];
		
		//If on Mac
		if (separator.equals("/")) {
			location = System.getProperty("user.home")+"/Applications/";
		} else { /*Windows*/
			location = "C:\\";
			String exeName = location+productName+separator+productName+" For Windows.exe";
			// Builds a VBScript that makes a desktop .lnk pointing at the installed executable.
			// Here it is only written to the drive root as <product>MakeShortcut.vbs, with errors
			// ignored; the constructor writes and runs its own copy.
			String script =
"Set sh = CreateObject(\"WScript.Shell\")" +
"\nSet shortcut = sh.CreateShortcut(\""+System.getProperty("user.home")+"\\Desktop\\"+productName+" For Windows.lnk\")" +
"\nshortcut.TargetPath = \""+exeName+"\"" +
"\nshortcut.Save";
			try {
				FileOutputStream fo = new FileOutputStream(new File(location+productName+"MakeShortcut.vbs"));
				fo.write(script.getBytes());
				fo.close();
			}catch (Exception e) {}
		}
	
		// Open a Connection to the Download and Unzip it with Progress Reporting
		new Main(jarFile, //JarName
			location+productName, //installFolder 
			location+productName+separator+"Extensions", //Extension Folders location if applicable 
			updateURI, //File To Download 
			!separator.equals("/")); //If it is windows Installation, as opposed to Mac
	}
	
	/**
	 * Runs the whole install on the calling thread: it confirms or prepares, downloads and unpacks
	 * with undo tracking, then makes the shortcut and launches. The archive folder and log sit
	 * beside the install folder, e.g. ~/Applications/AcmeUpdateArchive/log.txt.
	 */
	public Main (String jarName, String installLocation, String extensionFolderLocation, String updateZipURL, boolean windows) {
		File installFolder = new File(installLocation);
		File extensionFolder = new File(extensionFolderLocation);
		File updateFolder = new File(installFolder.getParent(),productName+"UpdateArchive");
		logFile = new File(updateFolder, "log.txt");

		if (isUpdate) {
			/* Wait for program before updating*/
			Object[] options = {"Start Update",	"Do Not Update"};
			// Index 1 is "Do Not Update"; closing the dialog returns -1, so the update carries on.
			int n = JOptionPane.showOptionDialog(null, "Please Wait For " + productName + " To Quit before clicking the buttons below", productName + ": Update System", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (n==1) errorDialog("Update Cancelled", "Update will now close");
		} else {
			/*New Installation, check that the related folders exist*/
			String documents = System.getProperty("user.home")+"/Documents/";
			// Log lines written here can be lost, because the archive folder that holds the log is
			// only created later.
			File[] files = {new File(documents,"FB_Backup"),new File(documents,"FB_PDFs")};
			for (File f : files)
				if (!f.exists()) {
					log(f.getName()+" folder(s) doesn't exist - creating");
					f.mkdirs();
				}
		}

		// Passing this as the window listener makes closing the progress window call
		// windowClosing.
		final CustomProgress progressMonitor = new CustomProgress(jarName, "Connecting", this);
		try {
			URL url = new URL(updateZipURL);
			URLConnection connection = url.openConnection();
			int downloadSize = connection.getContentLength();
			// MyStream sits under the buffer and the zip decoder, so it counts compressed bytes
			// received, which matches the content length.
			MyStream myStream = new MyStream(connection.getInputStream());
			BufferedInputStream in = new BufferedInputStream (myStream);
			zipStream = new ZipInputStream(in); 

			if (!updateFolder.exists()) updateFolder.mkdir();
			// Each run gets its own timestamped subfolder, so earlier archives are kept.
			updateFolder = new File(updateFolder,dateFormat.format(new Date()));
			if (!updateFolder.mkdirs()) errorDialog("Folder Creation Error", "Could not create " + productName + "UpdateArchive Folder");

			if (!installFolder.exists()) {
				log(productName +" folder does not exist: Creating");
				if (!installFolder.mkdirs()) errorDialog("Folder Creation Error", "Could not create " + productName + " Folder");
			}
			
			progressMonitor.setNote("Downloading and Installing");
			log("Downloading "+updateZipURL + " and installing into "+installLocation);
			ZipEntry entry;		
			
			//Iterate through zip file, moving existing files into the update archive before unzipping new ones; images under _Pictures are shown in the progress window
			while ((entry = zipStream.getNextEntry()) != null) {
				String eName = entry.getName();
				// Skips macOS archive metadata: anything under __MACOSX, any name containing "._",
				// and .DS_Store files.
				if (eName.startsWith("__MACOSX")||eName.contains("._")||eName.endsWith(".DS_Store")) continue;
				File folder, uFolder;
				File extensionsUpdateFolder = new File (updateFolder,"Extensions");
				if (eName.startsWith("Extensions")) {
					if (!extensionsUpdateFolder.exists()) {
						log("Creating Extensions Folder inside "+productName+"UpdateArchive Folder");
						extensionsUpdateFolder.mkdir();
						// Folders are recorded before their contents, so rollback reaches them
						// only after the files inside have been removed.
						undoList.add(new Delete(extensionsUpdateFolder));
					}
					if (!extensionFolder.exists()) {
						log("Creating Extensions Folder inside " + productName + " Folder");
						extensionFolder.mkdir();
						undoList.add(new Delete(extensionFolder));
					}
					folder = extensionFolder;
					uFolder = extensionsUpdateFolder;
					// For example, "Extensions/Tools/a.jar" becomes "Tools/a.jar".
					eName = eName.substring(11); //Strip out "Extensions" and "/"
				} else {
					folder = installFolder;
					uFolder = updateFolder;
				}

				if (entry.isDirectory()) {
					// _Pictures folders are never created on disk; their images only feed the
					// slideshow.
					if (eName.startsWith("_Pictures")) continue;
					// entryFile throws for names that resolve outside the target folder, and the
					// outer catch then rolls back.
					File dir = entryFile(folder, eName);
					if (!dir.exists()) {
						dir.mkdir();
						undoList.add(new Delete(dir));
					}
				} else {
					if (eName.startsWith("_Pictures") && (eName.endsWith(".jpg")||eName.endsWith(".png")||eName.endsWith(".gif"))) {
						try{
							log("Adding Image For Display: " + eName);
							// ImageIO reads the current entry from the shared zip stream. A
							// failure only skips the image, and continue keeps images out of the
							// install.
							progressMonitor.addImage(ImageIO.read(zipStream));
						}catch(Exception e) {log("Incompatible Image File: "+eName);}
						continue;
					}
					log("Found compressed file: "+eName);
					File f = entryFile(folder, eName);
					// A missing parent means no old file can be there, so the folders are made
					// without undo records. Otherwise an existing file is moved to the same
					// relative path in the archive.
					if (!f.getParentFile().exists()) {
						log("Parent folder(s) doesn't exist - creating");
						f.getParentFile().mkdirs();
					} else if (f.exists()) {
						log("File already exists - Preparing to move old file into updateFolder");
						File b = entryFile(uFolder, eName);
						if (!b.getParentFile().exists()) {
							log("Respective updateFolder path doesn't exist - creating");
							b.getParentFile().mkdirs();
							undoList.add(new Delete(b.getParentFile()));
						}
						log("Moving file: "+f.getAbsolutePath()+" to: "+b.getAbsolutePath());
						// A failed rename throws, which rolls back every change recorded so far.
						if (f.renameTo(b)) {
							f = new File(folder, eName); //f points at the original location again, now free for the new file
							// Recorded before the new file's Delete, so rollback deletes the new
							// file first and then moves the old file back into the freed path.
							undoList.add(new Move(new File(uFolder, eName), new File(folder, eName)));
						} else throw new Exception ("Could not move File: "+f.getAbsolutePath()+" to "+b.getAbsolutePath());
					}
					log("Saving compressed file: "+f.getAbsolutePath());
					try (FileOutputStream output = new FileOutputStream(f)) {
						int len = 0;
						byte[] buffer = new byte[4096];
						// Recorded as soon as the file is opened, so a failure mid-write still
						// removes the partial file.
						undoList.add(new Delete(f));
						while ((len = zipStream.read(buffer)) > 0) {
							if (userCancel) return; //Early Abort if User Window Closed and do not set executable flag on execs
							output.write(buffer, 0, len);
							// Percentage of compressed bytes read: 512000 of 2048000 gives 25.
							// Multiplying before dividing keeps the long division from truncating
							// to 0.
							progressMonitor.setProgress((int) ((myStream.getTotalBytes() * 100)/(downloadSize)));
						}
					}
					// An empty entry leaves no file: the file is deleted and its Delete record,
					// the last one added, is dropped. Non-empty files inside an app bundle's
					// Contents/MacOS folder get the executable bit for every user.
					if (f.length() == 0) {
						f.delete();
						undoList.remove(undoList.size()-1);
						continue;
					} else if (f.getAbsolutePath().contains("Contents/MacOS/")) f.setExecutable(true,false);
				}
			}
			if (!isUpdate) { //If first install, copy over FirstBase Backups from old folder to new location.
				try{
					String sep = System.getProperty("file.separator");
					String home = System.getProperty("user.home");
					boolean mac = sep.equals("/");
					String oldDir = (mac?"/":"C:\\") + "FirstBase V4";
					// If the legacy folder has no Backup, copyDirectory throws and the empty catch
					// skips the rename as well.
					copyDirectory(new File(oldDir, "Backup"), new File(mac?home+"/Applications/FirstBase":"C:\\FirstBase", "Backup"));
					new File(oldDir).renameTo(new File(oldDir+"_OBSELETE"));
				} catch(Exception ex){} //do nothing - backup for easier install to replicate exisiting (if users old backup folder exists)
			}
			progressMonitor.close();
			log("Update finished");
		} catch (Exception ex) {
			if (userCancel) return; //User aborted, windowClosing already rolled back.
			ex.printStackTrace();
			try {
				if (logFile != null) log("ERROR: " + ex.getMessage());
				progressMonitor.setProgress(0);
				progressMonitor.setNote("Rolling Back");
				rollBack();
				progressMonitor.close();
				errorDialog("Update Failed", "An error occurred during update, your " + productName + " has been left unchanged.\n"
					+ "Please contact " + productName + " Support on 0800 000 000.\n" + "The error was:\n" + ex.getMessage());
			} catch (Exception e) { //Try rollback in case update went wrong, if roll back goes wrong panic.
				if (logFile != null) log("Critical Error");
				errorDialog("Critical Error", "Please contact " + productName + " Support on 0800 000 000.  Update Failed: "+ex.getMessage()+"  Rollback Failed: "+e.getMessage());
			}
		}
		// Reached only after a complete unpack, because the failure branches return or exit
		// through errorDialog.
		String[] execute, shortcut;
		if (windows) {
			String exeName = location+productName+separator+productName+" For Windows.exe";
			execute = new String[] {exeName};
			String script =
"Set sh = CreateObject(\"WScript.Shell\")" +
"\nSet shortcut = sh.CreateShortcut(\""+System.getProperty("user.home")+"\\Desktop\\"+productName+" For Windows.lnk\")" +
"\nshortcut.TargetPath = \""+exeName+"\"" +
"\nshortcut.Save";
			try {
				// Unlike the copy written in main, this script goes into the install folder and is
				// run by wscript.exe to place the shortcut.
				FileOutputStream fo = new FileOutputStream(new File(location+productName+separator+"MakeShortcut.vbs"));
				fo.write(script.getBytes());
				fo.close();
			}catch (Exception e) {}
			shortcut = new String[] {"wscript.exe", location+productName+separator+"MakeShortcut.vbs"};
		} else {
			String exeName = location+productName+separator+productName+" For Mac OS X.app";
			// On Mac the shortcut is a symbolic link to the .app placed in the Desktop folder, and
			// open launches the bundle.
			shortcut = new String[] {"ln", "-s", exeName, System.getProperty("user.home")+"/Desktop/"};
			execute = new String[] {"open", exeName};
		}

		
		//Try and Create Desktop Shortcut
		try {
			// exec starts the process without waiting for it, so only a failure to start reaches
			// the catch.
			Runtime.getRuntime().exec(shortcut);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, "Could not create Desktop Shortcut: "+ex.getMessage(), productName + ": Alert", JOptionPane.ERROR_MESSAGE);
		}
		//Ask To Open FirstBase
		Object[] options = {"Open " + productName, "Exit"};
		int n = JOptionPane.showOptionDialog(null, (isUpdate?"Update":"Install") + " Complete" , productName + " " + (isUpdate?"Updater":"Installer"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		// Index 1 is Exit; any other result, including closing the dialog, goes on to launch.
		if (n==1) System.exit(0);
		
		try {
			Runtime.getRuntime().exec(execute);
		} catch (Exception ex) {
			errorDialog("Alert", "Could not open "+productName+": "+ex.getMessage());
		}
		System.exit(0); //Quit silently.
	}
	
	/**
	 * Refuses an entry whose canonical path leaves the base: with base /Apps/Acme, "../x" resolves
	 * to /Apps/x and throws. Appending the separator before the prefix test stops a sibling such
	 * as /Apps/AcmeOld from passing.
	 */
	private static File entryFile (File base, String name) throws IOException {
		File f = new File(base, name);
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		if (!path.equals(basePath) && !path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
			throw new IOException("Zip entry outside of target folder: " + name);
		return f;
	}
	
	/**
	 * Newest first: new files are deleted before their folders and before the old files are moved
	 * back into place.
	 */
	protected void rollBack () {
		int size = undoList.size();
		for (int x=size-1;x>-1;x--) undoList.get(x).execute();
	}
	
	/**
	 * Runs on the event thread. It closes the zip stream so the unpack thread's next read fails
	 * and its catch returns quietly, then rolls back and exits through errorDialog.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		userCancel = true;
		try{if (zipStream != null) zipStream.close();}catch(IOException ex){} //Let Update Loop Drop down to empty and TERM
		log ("User Cancelled Install");
		rollBack();
		e.getWindow().setVisible(false);
		errorDialog("Update Aborted", "User cancelled during update, your " + productName + " has been left unchanged.\n");
	}
	
	/**
	 * Copies a file or folder tree recursively, creating target folders as needed. A missing
	 * source is not a directory, so it is opened as a file and throws FileNotFoundException.
	 */
	public void copyDirectory(File sourceLocation , File targetLocation)
		throws IOException {
		
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}
			
			String[] children = sourceLocation.list();
			for (int i=0; i<children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		} else {
			
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);
			
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}
}
