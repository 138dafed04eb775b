/*
 * Drives MainDialog through its buttons, popup items and display controls on the fixture's working
 * folder, in which a bright block moves 2 pixels a frame from x = 100, so the expected centre of
 * frame t is at x = 100 + 2t. Each test gets a freshly opened dialog, and tests that write a
 * measurement table delete it so that the next search finds only one file.
 */
package evrovia;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** The tracker's commands, run through MainDialog as the Tracker command builds it. */
public class MainDialogTest extends DialogFixture {
	@Test
	public void tracksAreCreatedRenamedLockedAndRemoved() {
		// The extra track makes two tracks, whose names must differ; the active one, from track(),
		// is then renamed and locked.
		dlg.bnNew.doClick();
		track();
		assertEquals(2, dlg.lst.getModel().getSize());
		assertNotEquals(dlg.lst.getModel().getElementAt(0), dlg.lst.getModel().getElementAt(1));
		dlg.txtName.setText("cell");
		dlg.bnRename.doClick();
		assertEquals("cell", vdataActive().getName());
		dlg.bnLock.doClick();
		assertTrue(vdataActive().isLock());
		// A locked track is listed with a "* " prefix.
		assertEquals("* cell", dlg.lst.getSelectedValue());
		// the locked track is drawn into the trace image, at the reduced position of the cell
		assertTrue(info.impTrace.getStack().getProcessor(1).getPixelValue(50, 50) > 1000);
		assertEquals(0, info.impTrace.getStack().getProcessor(1).getPixelValue(5, 5), 0);
		dlg.bnRemove.doClick();
		assertEquals(1, dlg.vdata.size());
	}

	@Test
	public void popupPlacesAndRemovesPositions() {
		Data data = track();
		assertTrue(data.isManual(0) && data.isManual(9));
		// the frames between are estimated linearly, with the outline fitted to the block
		assertTrue(data.isEstimated(4));
		// Frame 4 lies between the manual centres 100 at frame 0 and 118 at frame 9: 100 + 18 * 4
		// / 9 = 108.
		assertEquals(108, data.estimate[4].center.x, 3);
		assertEquals(100, data.estimate[4].center.y, 3);
		assertEquals(17, data.shape[0].radius, 3);
		// Modify takes the polygon drawn on the rescaled image as the outline
		info.impRescale.setSlice(1);
		info.impRescale.setRoi(new ij.gui.PolygonRoi(new int[] {90, 110, 110, 90}, new int[] {90, 90, 110, 110}, 4, ij.gui.Roi.POLYGON));
		dlg.chkOptimize.setSelected(false);
		popup(3, 0, 100, 100);
		assertEquals(data.getNumberNodes(), data.shape[0].nodes.length);
		// Without Optimize, every node lies on the drawn 20-pixel square, at a Chebyshev distance
		// of 10 from (100, 100).
		for (Snake2DNode n : data.shape[0].nodes) assertEquals(10, Math.max(Math.abs(n.x - 100), Math.abs(n.y - 100)), 1e-6);
		popup(7, 9, 118, 100);
		assertTrue(data.division[9]);
		dlg.chkBackgroundFix.setSelected(true);
		// The disk around (30, 30) lies on the background.
		popup(5, 9, 30, 30);
		assertEquals(0, Double.parseDouble(dlg.txtBackground.getText()), 20);
		popup(6, 9, 30, 30);
		assertEquals(info.getEstimatedBackground(), Double.parseDouble(dlg.txtBackground.getText()), 0.1);
		popup(4, 9, 118, 100);
		assertFalse(data.isManual(9));
	}

	@Test
	public void traceFollowsTheBlock() {
		Data data = track();
		// Input 0 is Manual.
		run(dlg.bnTrace, 0);
		for (int t = 0; t < 10; t++) {
			assertTrue(data.isTraced(t));
			assertTrue(data.isOptimizedTrace(t));
			assertEquals(100 + 2 * t, data.trace[t].center.x, 3);
		}
	}

	@Test
	public void shapeFitsTheBlockInEveryFrame() {
		Data data = track();
		run(dlg.bnTrace, 0);
		// Input 1 is Trace.
		run(dlg.bnShape, 1);
		for (int t = 0; t < 10; t++) {
			assertTrue(data.isShaped(t));
			assertEquals(100 + 2 * t, data.shape[t].center.x, 3);
			assertEquals(17, data.shape[t].radius, 3);
		}
	}

	@Test
	public void smoothAndRefineGiveOutlinesThatFollowTheBlock() {
		// Expert mode is needed for the Ref. column checked below.
		reopen(true);
		Data data = track();
		run(dlg.bnTrace, 0);
		run(dlg.bnShape, 1);
		// Smooth takes the shapes (input 2), and Refine then takes the smoothed outlines (input
		// 3).
		run(dlg.bnSmooth, 2);
		for (int t = 0; t < 10; t++) {
			assertTrue(data.isSmoothed(t));
			assertEquals(100 + 2 * t, data.smooth[t].center.x, 3);
		}
		run(dlg.bnRefine, 3);
		// Only frames 0 to 8 are checked.
		for (int t = 0; t < 9; t++) {
			assertTrue(data.isRefined(t));
			assertEquals(100 + 2 * t, data.refine[t].center.x, 3);
		}
		// the expert table colours refined frames in red in its Ref. column
		dlg.vdata.setActive();
		javax.swing.JTable jt = (javax.swing.JTable) dlg.table.getJScrollPane().getViewport().getView();
		assertEquals("Ref.", jt.getColumnName(5));
		assertEquals(java.awt.Color.red, jt.prepareRenderer(jt.getCellRenderer(4, 5), 4, 5).getBackground());
	}

	@Test
	public void measureWritesTheTableInTheWorkingFolder() throws Exception {
		Data data = track();
		run(dlg.bnShape, 0);
		// Measure reads the shapes (input 2).
		run(dlg.bnMeasure, 2);
		assertTrue(data.isMeasured(5));
		File[] csv = new File(dir).listFiles((d, name) -> name.startsWith("M-Track") && name.endsWith(".csv"));
		assertEquals(1, csv.length);
		String text = new String(Files.readAllBytes(csv[0].toPath()));
		assertTrue(text.contains("Measurements"));
		// the row of frame 5: centroid of the block at x = 110
		String[] row = text.split("\n")[text.split("\n").length - 5].split(",");
		assertEquals("5", row[Measure.FRAME]);
		assertEquals(110, Double.parseDouble(row[Measure.XC]), 3);
		assertTrue(Double.parseDouble(row[Measure.CONTRAST]) > 10);
		// the stored measurement keeps the value that the table shows
		assertEquals(Double.parseDouble(row[Measure.CONTRAST]), data.measure1[5].valueMeasured, 0.05);
		csv[0].delete();
	}

	@Test
	public void refineCoversTheLastFrameAndShowsInTheTableRightAway() {
		reopen(true);
		Data data = track();
		// Refine runs straight from the manual positions and must cover frame 9 too.
		run(dlg.bnRefine, 0);
		assertTrue(data.isRefined(9));
		javax.swing.JTable jt = (javax.swing.JTable) dlg.table.getJScrollPane().getViewport().getView();
		assertNotEquals("", jt.getValueAt(4, 5));
	}

	@Test
	public void smoothLeavesMeasEmptyAndMeasureShowsTheContrastAndTheDisplacement() throws Exception {
		track();
		run(dlg.bnShape, 0);
		run(dlg.bnSmooth, 2);
		javax.swing.JTable jt = (javax.swing.JTable) dlg.table.getJScrollPane().getViewport().getView();
		// Outside expert mode, column 5 is "Meas.".
		assertEquals("Meas.", jt.getColumnName(5));
		assertEquals("", jt.getValueAt(4, 5));
		run(dlg.bnMeasure, 3);
		File[] csv = new File(dir).listFiles((d, name) -> name.startsWith("M-Track") && name.endsWith(".csv"));
		String[] lines = new String(Files.readAllBytes(csv[0].toPath())).split("\n");
		csv[0].delete();
		// the row of frame 4: the block moves 2 pixels a frame
		String[] row = lines[lines.length - 6].split(",");
		assertEquals(2.0, Double.parseDouble(row[Measure.DISPL]), 0.2);
		assertEquals(row[Measure.CONTRAST], jt.getValueAt(4, 5));
	}

	@Test
	public void measurePlotsTheChangeOfDirectionInDegrees() throws Exception {
		track();
		// a turn: down to frame 5, then up again
		popup(0, 4, 108, 130);
		run(dlg.bnMeasure, 0);
		File[] csv = new File(dir).listFiles((d, name) -> name.startsWith("M-Track") && name.endsWith(".csv"));
		String[] lines = new String(Files.readAllBytes(csv[0].toPath())).split("\n");
		csv[0].delete();
		float[] vardir = ((ij.gui.PlotWindow) WindowManager.getImage("[Track 1]- Manual").getWindow()).getPlot().getDataObjectArrays(3)[1];
		int turns = 0;
		for (int t = 3; t < 8; t++) {
			// lines[length - 10 + t] is frame t and lines[length - 11 + t] is frame t - 1.
			double change = Double.parseDouble(lines[lines.length - 10 + t].split(",")[Measure.DIRECTION])
				- Double.parseDouble(lines[lines.length - 11 + t].split(",")[Measure.DIRECTION]);
			// Brings the change into [0, 180): a change of -170 gives (-170 + 180) % 180 = 10.
			change = (change % 180 + 180) % 180;
			if (change > 10) turns++;
			assertEquals(change, vardir[t], 0.05);
		}
		assertTrue(turns > 0);
	}

	@Test
	public void kymographStacksTheRowsAroundTheCenter() {
		track();
		run(dlg.bnKymograph, 0);
		ImagePlus tube = WindowManager.getImage("Tube of Track 1");
		assertNotNull(tube);
		// line t of the middle slice is the row through the center of frame t: the block in the
		// middle, the background at the ends
		ij.process.ImageProcessor middle = tube.getStack().getProcessor(tube.getStackSize() / 2);
		assertTrue(middle.getPixelValue(tube.getWidth() / 2, 5) > 230);
		assertTrue(middle.getPixelValue(0, 5) < 200);
	}

	@Test
	public void displayControlsChangeTheCanvasAndTheTable() {
		track();
		run(dlg.bnTrace, 0);
		java.awt.image.BufferedImage a = render(), b;
		dlg.chkName.doClick();
		b = render();
		assertFalse(java.util.Arrays.equals(pixels(a), pixels(b)));
		// table colours: manual frames in grey, optimized traces in red
		javax.swing.JTable jt = (javax.swing.JTable) dlg.table.getJScrollPane().getViewport().getView();
		assertEquals(new java.awt.Color(192, 192, 192), jt.prepareRenderer(jt.getCellRenderer(9, 0), 9, 0).getBackground());
		assertEquals(java.awt.Color.white, jt.prepareRenderer(jt.getCellRenderer(4, 0), 4, 0).getBackground());
		assertEquals(java.awt.Color.red, jt.prepareRenderer(jt.getCellRenderer(4, 3), 4, 3).getBackground());
		// a table row selects the frame
		dlg.table.scrollTable(6);
		// Table rows count from 0 and slices from 1, so row 6 selects slice 7 in both stacks.
		assertEquals(7, info.impRescale.getCurrentSlice());
		assertEquals(7, info.impOriginal.getCurrentSlice());
		// with the frame hidden, the trajectory of a second track is drawn too
		dlg.canvasRescale.hidePosition(0);
		a = render();
		dlg.bnNew.doClick();
		popup(0, 0, 40, 150);
		popup(0, 9, 60, 150);
		b = render();
		assertFalse(java.util.Arrays.equals(pixels(a), pixels(b)));
	}

	java.awt.image.BufferedImage render() {
		// Every render shows slice 1 at a fixed 200 by 200 size, so two renders differ only
		// through what the test changed.
		info.impRescale.setSlice(1);
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		dlg.canvasRescale.paint(img.getGraphics());
		return img;
	}

	int[] pixels(java.awt.image.BufferedImage img) {
		// Row-major ARGB values, compared whole with Arrays.equals.
		return img.getRGB(0, 0, 200, 200, null, 0, 200);
	}

	@Test
	public void aButtonWithoutSelectedTrackSaysSo() {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// The error text is caught on standard output, and the stream is put back in finally even
		// if the click throws.
		System.setOut(new PrintStream(text));
		try {
			dlg.bnTrace.doClick();
		} finally {
			System.setOut(out);
		}
		assertTrue(text.toString().contains("No object selected"));
	}
}
