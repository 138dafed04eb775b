/*
 * Builds the tracker's window around a loaded ImageInfo: a TrackerCanvas on each of the two
 * stacks, a TimingTable, a VectorData that ties the track list, the table and both canvases
 * together, a Detector and the popup of the rescaled canvas. actionPerformed routes each event by
 * its source. New and Energy need no track, and the display check boxes push their states to both
 * canvases; every other source first asks vdata for the active tracks and then runs a lock, a
 * popup item or a processing step. The parameter fields are parsed at each click by get, so an
 * edit counts from the next step on. Every branch that does not stop early ends by repainting the
 * table and both canvases.
 */
package evrovia;

import additionaluserinterface.WalkBar;

import ij.IJ;
import ij.gui.GUI;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.gui.StackWindow;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main window of the tracker. It builds the canvases, the list of tracks, the timing table and the
 * detector from a loaded ImageInfo, and runs each processing step on the active tracks.
 */
@SuppressWarnings("serial")
public class MainDialog extends JFrame implements ActionListener, ListSelectionListener {
	/** names of the inputs, in the order of Detector's indexInput */
	private String[] inputs = {"Manual", "Trace", "Shape", "Smooth", "Refine"};
	/** constraint for the GUI, shared with the ViewPanel rows */
	private GridBagConstraints constraint = new GridBagConstraints();
	/** propagation mode passed to the shaping */
	private String propagationMode = "Independent";
	/** counter for the names of new tracks */
	private int count = 0;

	ImageInfo info;
	TrackerCanvas canvasRescale;
	TrackerCanvas canvasOriginal;
	/**
	 * The list is backed by a DefaultListModel and handed to VectorData, which fills it with the
	 * tracks.
	 */
	JList lst = new JList(new DefaultListModel());
	TimingTable table;
	/**
	 * Built from the list, the table and both canvases; actionPerformed asks it for the active
	 * tracks and for changes to the track set.
	 */
	VectorData vdata;
	Detector detector;
	CustomPopup popup;
	/** last energy dialog opened, passed to the refinement */
	EnergyDialog energyDialog;
	/**
	 * Handed to the Detector and laid out across the bottom of the window.
	 */
	private WalkBar walk = new WalkBar("(c) 2010 Example Lab", false, false, false);

	/** Measure with a fixed background value */
	public JCheckBox chkBackgroundFix = new JCheckBox("Fix background", false);
	JCheckBox chkOptimize = new JCheckBox("Optimize", true);
	JCheckBox chkPlot = new JCheckBox("Plot", true);
	JCheckBox chkShow = new JCheckBox("Show", false);
	JCheckBox chkSave = new JCheckBox("Save", true);
	JCheckBox chkName = new JCheckBox("Names", true);
	JCheckBox chkInitial = new JCheckBox("Initial positions", true);
	JCheckBox chkNormals = new JCheckBox("Normals", true);
	JCheckBox chkConfinement = new JCheckBox("Confinement", true);
	JCheckBox chkZones = new JCheckBox("Zones", true);
	JComboBox cmbInput = new JComboBox(inputs);

	JButton bnNew = new JButton("New");
	JButton bnRename = new JButton("Rename");
	JButton bnRemove = new JButton("Remove");
	JButton bnLock = new JButton("Lock/Unlock");
	JButton bnTrace = new JButton("Trace");
	JButton bnShape = new JButton("Shape");
	JButton bnSmooth = new JButton("Smooth");
	JButton bnRefine = new JButton("Refine");
	JButton bnEnergy = new JButton("Energy");
	JButton bnMeasure = new JButton("Measure");
	JButton bnKymograph = new JButton("Kymograph");

	JTextField txtName = new JTextField("", 8);
	JTextField txtRadius, txtNodes, txtDeltaShape, txtSearchShape;
	JTextField txtDeltaDP, txtConfinement, txtAbsInt, txtVarInt, txtAbsDist, txtVarDist, txtLock, txtDivision;
	JTextField txtGrad, txtShape, txtPass, txtSigmaTrace, txtSigmaShape, txtSigmaTime, txtMaxIter;
	JTextField txtZone1, txtZone2, txtZone3, txtTimeLapse, txtBackground, txtGranules;

	/**
	 * The order of construction matters: both canvases exist before VectorData is built from them,
	 * setData runs only once vdata exists, and the Detector and the popup are built after the
	 * table and vdata they receive. Only the rescaled canvas gets the popup.
	 */
	public MainDialog(ImageInfo info, boolean expert) {
		super("Tracker " + info.name);
		this.info = info;
		canvasRescale = new TrackerCanvas(info.impRescale);
		new StackWindow(info.impRescale, canvasRescale);
		canvasOriginal = new TrackerCanvas(info.impOriginal);
		new StackWindow(info.impOriginal, canvasOriginal);
		table = new TimingTable(info, expert);
		vdata = new VectorData(lst, table, canvasRescale, canvasOriginal);
		canvasRescale.setData(vdata);
		canvasOriginal.setData(vdata);
		detector = new Detector(table, vdata, info, walk, expert);
		popup = new CustomPopup(this, vdata, info);
		canvasRescale.setPopup(popup);
		// No track is locked yet
		Locker.reset(info);

		// Fixed sizes, so that new names and messages keep the layout
		lst.setFixedCellWidth(200);
		lst.setFixedCellHeight(16);
		walk.setPreferredSize(new Dimension(300, 20));

		// Tracks
		JPanel pnTracks = new JPanel(new GridBagLayout());
		place(pnTracks, 0, 0, 3, new JScrollPane(lst));
		place(pnTracks, 1, 0, 1, bnNew);
		place(pnTracks, 1, 1, 1, bnRemove);
		place(pnTracks, 1, 2, 1, bnLock);
		place(pnTracks, 2, 0, 1, bnRename);
		place(pnTracks, 2, 1, 2, txtName);

		// Parameters
		JPanel pnParam = new JPanel(new GridBagLayout());
		int row = 0;
		// Two fields share each row, at columns 0 and 2, because each field takes a label column
		// and a text column; row is advanced only after the second field. For example, Radius
		// fills columns 0 and 1 of row 0, Nodes fills columns 2 and 3, and then row becomes 1.
		txtRadius = field(pnParam, row, 0, "Radius", "" + info.radiusTypical);
		txtNodes = field(pnParam, row++, 2, "Nodes", "16");
		txtDeltaShape = field(pnParam, row, 0, "Shape step [%]", "10");
		txtSearchShape = field(pnParam, row++, 2, "Shape search [%]", "50");
		txtDeltaDP = field(pnParam, row, 0, "Trace step", "4");
		txtConfinement = field(pnParam, row++, 2, "Confinement", "10");
		txtAbsInt = field(pnParam, row, 0, "W abs. intensity", "-1");
		txtVarInt = field(pnParam, row++, 2, "W var. intensity", "0");
		txtAbsDist = field(pnParam, row, 0, "W abs. distance", "1");
		txtVarDist = field(pnParam, row++, 2, "W var. distance", "1");
		txtLock = field(pnParam, row, 0, "W lock", "1");
		txtDivision = field(pnParam, row++, 2, "Division frames", "5");
		txtGrad = field(pnParam, row, 0, "W gradient", "1");
		txtShape = field(pnParam, row++, 2, "W shape", "0");
		txtPass = field(pnParam, row, 0, "Passes", "3");
		txtMaxIter = field(pnParam, row++, 2, "Max. iterations", "10");
		txtSigmaTrace = field(pnParam, row, 0, "Sigma trace", "1");
		txtSigmaShape = field(pnParam, row++, 2, "Sigma shape", "1");
		txtSigmaTime = field(pnParam, row, 0, "Sigma time", "1");
		txtGranules = field(pnParam, row++, 2, "Granules size", "6");
		txtZone1 = field(pnParam, row, 0, "Zone 1", "1");
		txtZone2 = field(pnParam, row++, 2, "Zone 2", "1.5");
		txtZone3 = field(pnParam, row, 0, "Zone 3", "2");
		txtTimeLapse = field(pnParam, row++, 2, "Time lapse", "" + info.frameInterval);
		// The last field sits alone on its row, and row++ leaves row one past it.
		txtBackground = field(pnParam, row++, 0, "Background", IJ.d2s(info.getEstimatedBackground(), 1));

		// Processing
		JPanel pnProcessing = new JPanel(new GridBagLayout());
		place(pnProcessing, 0, 0, 1, new JLabel("Input"));
		place(pnProcessing, 0, 1, 1, cmbInput);
		place(pnProcessing, 0, 2, 1, chkOptimize);
		place(pnProcessing, 1, 0, 1, bnTrace);
		place(pnProcessing, 1, 1, 1, bnShape);
		place(pnProcessing, 1, 2, 1, bnSmooth);
		place(pnProcessing, 2, 0, 1, bnRefine);
		place(pnProcessing, 2, 1, 1, bnEnergy);
		place(pnProcessing, 2, 2, 1, bnKymograph);
		place(pnProcessing, 3, 0, 1, bnMeasure);
		place(pnProcessing, 3, 1, 2, chkBackgroundFix);
		place(pnProcessing, 4, 0, 1, chkPlot);
		place(pnProcessing, 4, 1, 1, chkShow);
		place(pnProcessing, 4, 2, 1, chkSave);

		// Display
		JPanel pnView = new JPanel(new GridBagLayout());
		place(pnView, 0, 1, 1, new JLabel("Outline"));
		place(pnView, 0, 2, 1, new JLabel("Trajectory"));
		String[] names = {"Manual", "Trace", "Shape", "Smooth", "Refine", "Measure"};
		int[] colors = {2, 7, 4, 5, 6, 3};
		// Each ViewPanel gets row i + 1 of pnView, so rows 1 to 6 hold the six inputs under the
		// header labels on row 0.
		for (int i = 0; i < names.length; i++)
			new ViewPanel(names[i], colors[i], pnView, i + 1, (GridBagLayout) pnView.getLayout(), constraint)
				.setCanvas(canvasRescale, canvasOriginal);
		JCheckBox[] display = {chkName, chkInitial, chkNormals, chkConfinement, chkZones};
		for (int i = 0; i < display.length; i++) {
			// i / 3 and i % 3 put the five display boxes on rows 7 and 8, below the six ViewPanel
			// rows: Names, Initial positions and Normals on row 7, Confinement and Zones on
			// columns 0 and 1 of row 8.
			place(pnView, 7 + i / 3, i % 3, 1, display[i]);
			display[i].addActionListener(this);
		}

		JPanel pnLeft = new JPanel(new GridBagLayout());
		place(pnLeft, 0, 0, 1, pnTracks);
		place(pnLeft, 1, 0, 1, pnParam);
		place(pnLeft, 2, 0, 1, pnProcessing);
		place(pnLeft, 3, 0, 1, pnView);
		JPanel pnMain = new JPanel(new GridBagLayout());
		place(pnMain, 0, 0, 1, pnLeft);
		place(pnMain, 0, 1, 1, table.getJScrollPane());
		place(pnMain, 1, 0, 2, walk);
		place(pnMain, 2, 0, 2, new TextCopyright(this));
		getContentPane().add(pnMain);

		// Only these buttons and the display boxes get this listener; Optimize, Plot, Show, Save
		// and Fix background are read when a step runs.
		JButton[] buttons = {bnNew, bnRename, bnRemove, bnLock, bnTrace, bnShape, bnSmooth, bnRefine,
			bnEnergy, bnMeasure, bnKymograph};
		for (int i = 0; i < buttons.length; i++) buttons[i].addActionListener(this);
		lst.addListSelectionListener(this);
		// Closing disposes only this frame; the two stack windows stay open.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		GUI.center(this);
		setVisible(true);
	}

	/** This method adds a component to a panel laid out by a GridBagLayout */
	private void place(JPanel pn, int row, int col, int width, Component comp) {
		// The constraint object is shared, also with the ViewPanel rows, so every field that
		// matters is set again on each call and nothing carries over from the previous component.
		constraint.gridx = col;
		constraint.gridy = row;
		constraint.gridwidth = width;
		constraint.gridheight = 1;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(2, 2, 2, 2);
		// A weightx of 90 on macOS and 100 elsewhere.
		constraint.weightx = IJ.isMacintosh() ? 90 : 100;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		((GridBagLayout) pn.getLayout()).setConstraints(comp, constraint);
		pn.add(comp);
	}

	/** This method adds a labelled parameter field at two columns of a row */
	private JTextField field(JPanel pn, int row, int col, String label, String value) {
		JTextField txt = new JTextField(value, 5);
		place(pn, row, col, 1, new JLabel(label));
		place(pn, row, col + 1, 1, txt);
		return txt;
	}

	/** This method gets the value of a parameter field; a field that does not parse gives 0 */
	private double get(JTextField txt) {
		try {
			// Integer parameters are cast from this double by the callers, so "4.7" becomes 4, and
			// text that does not parse becomes 0 and goes on to the step.
			return Double.parseDouble(txt.getText().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A selection in the list makes its track the active one */
	public void valueChanged(ListSelectionEvent e) {
		// The index is -1 when the selection is cleared, and then the active tracks are left as
		// they were.
		if (lst.getSelectedIndex() >= 0) vdata.setActive();
	}

	/** This method answers a control of the window or an item of the popup */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == bnNew) {
			// count is incremented before use and never decremented, so the first track is "Track
			// 1" and the name of a removed track is not given again. The node count is read from
			// the field at this moment.
			vdata.add(new Data("Track " + (++count), info.nt, (int) get(txtNodes)));
		} else if (src == bnEnergy) {
			// Each click replaces the stored dialog; Refine passes the latest one, and null until
			// Energy has been clicked once.
			energyDialog = new EnergyDialog();
		} else if (src instanceof JCheckBox) {
			// All five display states are applied to both canvases, whichever box changed.
			TrackerCanvas[] canvases = {canvasRescale, canvasOriginal};
			for (int i = 0; i < canvases.length; i++) {
				canvases[i].showName(chkName.isSelected());
				canvases[i].showInitialPositions(chkInitial.isSelected());
				canvases[i].showNormals(chkNormals.isSelected());
				canvases[i].showConfinement(chkConfinement.isSelected());
				canvases[i].showZones(chkZones.isSelected());
			}
		} else {
			Data[] datas = vdata.getActive();
			// With no active track, the method returns before the repaints.
			if (datas == null) {
				IJ.error("No object selected");
				return;
			}
			if (src == bnRemove) vdata.remove();
			else if (src == bnRename) {
				// Rename, like the popup items, acts on the first active track only.
				datas[0].rename(txtName.getText());
				vdata.updateGUI(datas[0].getName());
			} else if (src == bnLock) {
				// The lock is toggled on every active track before Locker.run gets the input
				// chosen in the combo box.
				for (int i = 0; i < datas.length; i++) datas[i].toggleLock();
				Locker.run(info, vdata, cmbInput.getSelectedIndex());
				vdata.updateGUI(datas[0].getName());
			} else if (src instanceof java.awt.MenuItem) {
				doPopup(src, datas[0]);
				vdata.setActive();
			} else {
				// Each active track is processed in turn, then setActive refreshes the active
				// tracks.
				for (int i = 0; i < datas.length; i++) doProcessing(src, datas[i]);
				vdata.setActive();
			}
		}
		table.repaint();
		canvasRescale.repaint();
		canvasOriginal.repaint();
	}

	/** This method runs the processing of a button on one track */
	private void doProcessing(Object src, Data data) {
		// The combo index follows the order of inputs, 0 for Manual up to 4 for Refine.
		int input = cmbInput.getSelectedIndex();
		if (src == bnTrace) {
			detector.trace(data, input, (int) get(txtDeltaDP), (int) get(txtConfinement), get(txtAbsInt),
				get(txtVarInt), get(txtAbsDist), get(txtVarDist), get(txtLock), (int) get(txtDivision),
				chkOptimize.isSelected());
		} else if (src == bnShape) {
			detector.shape(data, input, get(txtDeltaShape), get(txtSearchShape), get(txtGrad), get(txtShape),
				propagationMode, (int) get(txtPass));
		} else if (src == bnSmooth) {
			detector.smooth(data, input, get(txtSigmaTrace), get(txtSigmaShape), get(txtSigmaTime));
		} else if (src == bnRefine) {
			detector.refine(data, input, (int) get(txtMaxIter), energyDialog);
		} else if (src == bnMeasure) {
			double[] zone = {get(txtZone1), get(txtZone2), get(txtZone3)};
			// The combo's text is passed along with its index.
			detector.measure(data, input, zone, get(txtTimeLapse), (String) cmbInput.getSelectedItem(),
				chkBackgroundFix.isSelected(), get(txtBackground), get(txtGranules), chkPlot.isSelected(),
				chkShow.isSelected(), chkSave.isSelected());
		} else if (src == bnKymograph) {
			detector.tube(data, input);
		}
	}

	/** This method runs the item of the popup at the clicked point and the current frame */
	private void doPopup(Object src, Data data) {
		// The point is the last mouse position on the rescaled canvas, and t is the current frame,
		// counted from 0.
		Snake2DNode point = canvasRescale.getMousePositionCanvas();
		int t = info.getTime();
		double radius = get(txtRadius);
		if (src == popup.mi[0]) {
			detector.addManual(radius, Data.MANUAL, get(txtDeltaShape), get(txtSearchShape),
				new Snake2DNode(point.x, point.y));
		} else if (src == popup.mi[1] || src == popup.mi[2]) {
			PositionTime pos = data.estimate[t];
			// The estimate of frame t is added again as a manual position with its radius grown or
			// shrunk by 2; a radius of 17 gives 19 for item 1 and 15 for item 2.
			detector.addManual(pos.radius + (src == popup.mi[1] ? 2 : -2), Data.MANUAL, get(txtDeltaShape),
				get(txtSearchShape), new Snake2DNode(pos.center.x, pos.center.y));
		} else if (src == popup.mi[3]) {
			Roi roi = info.impRescale.getRoi();
			// Only a polygon ROI is accepted; none, or any other ROI type, shows an error and
			// changes nothing.
			if (roi == null || roi.getType() != Roi.POLYGON) IJ.error("No polygon on the rescaled image");
			else detector.modify(roi.getPolygon(), chkOptimize.isSelected());
		} else if (src == popup.mi[4]) {
			// The frame is reset in the track and in the table before the linear estimation runs
			// again.
			data.resetPosition(t);
			table.resetPosition(t);
			detector.estimationLinear();
		} else if (src == popup.mi[5]) {
			// Stack slices count from 1, hence t + 1. The oval's bounding box is centred on the
			// click: a radius of 12 at (30, 30) gives a 24 by 24 box from (18, 18), and the mean
			// inside it goes to the Background field with one decimal.
			ImageProcessor ip = info.impOriginal.getStack().getProcessor(t + 1);
			ip.setRoi(new OvalRoi(point.x - radius, point.y - radius, 2 * radius, 2 * radius));
			txtBackground.setText(IJ.d2s(ip.getStats().mean, 1));
		} else if (src == popup.mi[6]) {
			// Puts back the estimate from ImageInfo, rounded to one decimal as in the constructor.
			txtBackground.setText(IJ.d2s(info.getEstimatedBackground(), 1));
		} else if (src == popup.mi[7]) {
			// Sets the division flag of frame t on the first active track; nothing here clears it.
			data.division[t] = true;
		}
	}
}
