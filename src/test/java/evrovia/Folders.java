package evrovia;

import ij.Macro;
import ij.WindowManager;

import java.io.File;
import java.nio.file.Files;

/** Test helper: runs the Preprocess command, as its menu item does, on GenerateTest.Sequence2. */
class Folders {
	/** A new working folder of Sequence2 (a bright 32x32 block moving 2 pixels a frame). */
	static String preprocess(String options) throws Exception {
		String dir = Files.createTempDirectory("work").toString() + File.separator;
		GenerateTest.Sequence2(5);
		// ImageJ hands Macro options only to threads whose name starts with "Run$_".
		Thread.currentThread().setName("Run$_test");
		// output= answers the output folder chooser.
		Macro.setOptions(options + " output=" + dir);
		new Tracker().run("preprocess");
		// Cleared so later dialogs in this thread are not answered automatically.
		Macro.setOptions(null);
		WindowManager.closeAllWindows();
		return dir;
	}
}
