/*
 * Stand-in for the additionaluserinterface library of the program's maker: a progress bar that
 * shows a message and a percentage.
 */
package additionaluserinterface;

import javax.swing.JProgressBar;

public class WalkBar extends JProgressBar {
	/** The text and the three flags (buttons of the original bar) are not shown here. */
	public WalkBar(String about, boolean help, boolean close, boolean extra) {
		super(0, 100);
		setStringPainted(true);
		reset();
	}

	public void progress(String message, double percent) {
		setValue((int) Math.round(percent));
		setString(message + " " + Math.round(percent) + "%");
	}

	public void reset() {
		setValue(0);
		setString("");
	}

	public void finish() {
		finish("Done");
	}

	public void finish(String message) {
		setValue(100);
		setString(message);
	}
}
