package evrovia;

import static org.junit.Assert.assertTrue;

import ij.WindowManager;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** Test helper: a working folder of Sequence2 opened in MainDialog, as the Tracker command does. */
public abstract class DialogFixture {
	static String dir;
	ImageInfo info;
	MainDialog dlg;

	@BeforeClass
	public static void folder() throws Exception {
		// Preprocessed once per class, so all its tests share the folder. Tests that write CSV
		// files into it delete them.
		dir = Folders.preprocess("iterations=1 reduce=2 typical=16 frame=15");
	}

	@Before
	public void open() {
		info = new ImageInfo(dir, "work");
		// A fresh ImageInfo and dialog for each test, so tracks and the counter start from zero.
		dlg = new MainDialog(info, false);
	}

	/** Opens the folder again, in expert mode or not. */
	void reopen(boolean expert) {
		dlg.dispose();
		info = new ImageInfo(dir, "work");
		dlg = new MainDialog(info, expert);
	}

	@After
	public void close() {
		dlg.dispose();
		// This also closes the two stack windows the dialog opened.
		WindowManager.closeAllWindows();
	}

	/** Fires a popup item as the canvas does, at the point (x, y) of frame t. */
	void popup(int item, int t, double x, double y) {
		// Slices are 1-based, so slice t + 1 shows frame t.
		info.impRescale.setSlice(t + 1);
		Snake2DNode mouse = dlg.canvasRescale.getMousePositionCanvas();
		// These coordinates reach doPopup only through the node the canvas returns here.
		mouse.x = x;
		mouse.y = y;
		dlg.popup.update(t, mouse);
		MenuItem mi = dlg.popup.mi[item];
		// A disabled item fails here instead of being fired silently.
		assertTrue(mi.isEnabled());
		// Every listener is called, as a real click would.
		for (ActionListener l : mi.getActionListeners()) l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, ""));
	}

	/** A new track with the block added at the first and the last frame. */
	Data track() {
		dlg.bnNew.doClick();
		// The block moves from x = 100 on frame 1 to x = 118 on frame 10, 2 pixels a frame.
		popup(0, 0, 100, 100);
		popup(0, 9, 118, 100);
		return vdataActive();
	}

	Data vdataActive() {
		return dlg.vdata.getActive()[0];
	}

	/** Runs a button of the main window with the given input. */
	void run(javax.swing.JButton button, int input) {
		dlg.cmbInput.setSelectedIndex(input);
		button.doClick();
	}

}
