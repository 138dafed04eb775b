package evrovia;

import ij.IJ;
import ij.gui.GUI;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** This class implements a dialog to set energy weight for refinement */
public class EnergyDialog extends Dialog implements ActionListener {
    /** region statistics energy index */
    public static final int REGION = 0;
    /** background energy index */
    public static final int BACKGROUND = 1;
    /** contrast energy index */
    public static final int CONTRAST = 2;
    /** gradient energy index */
    public static final int GRADIENT = 3;
    /** uniformity energy index */
    public static final int UNIFORMITY = 4;
    /** convexity energy index */
    public static final int CONVEXITY = 5;
    /** curvature energy index */
    public static final int CURVATURE = 6;
    /** circularity energy index */
    public static final int CIRCULARITY = 7;
    /** number of refinement energy */
    public static final int NB_ENERGY = 8;
    /** names of the energies */
    public static String[] name = {"Region  ", "Background ", "Contrast", "Gradient  ", "Uniformity", "Convexity", "Curvature", "Circularity"};

    /** layout for the GUI */
    private GridBagLayout layout = new GridBagLayout();
    /** constraint for the GUI */
    private GridBagConstraints constraint = new GridBagConstraints();
    /** coefficient of weight for the refinement */
    private JTextField[][] txt = new JTextField[NB_ENERGY][4];
    /** Button 'Close' */
    private JButton bnClose = new JButton("Close");

    public EnergyDialog() {
        super(new Frame(), "Energy Weight");
        Panel pnMain = new Panel();
        pnMain.setLayout(layout);
        double[] def = defaultWeightRefine();
        int row = 0;

        for (int i = 0; i < NB_ENERGY; i++) {
            addComponent(pnMain, row, 0, 1, 1, 2, new JLabel(name[i]));
            // The leading space is harmless, because getValue parses with Double, which trims
            // whitespace.
            txt[i][0] = new JTextField(" " +  def[i], 5);
            addComponent(pnMain, row, 1, 1, 1, 2, txt[i][0]);
            row++;
        }

        // add CLOSE button
        addComponent(pnMain, row, 1, 1, 1, 2, bnClose);
        bnClose.addActionListener(this);

        // build the dialog window
        add(pnMain);
        pack();
        // The dialog is non-modal, so the constructor returns once it is shown. Weights are read
        // later through getWeightRefine and reflect whatever has been typed by then.
        setModal(false);
        GUI.center(this);
        setVisible(true);
    }

    /** This method manages the different actions of the dialog */
    public synchronized void actionPerformed(ActionEvent e) {
        // Only Close is handled; it disposes the dialog.
        if (e.getSource() == bnClose) {
            dispose();
            return;
        }
    }

    /** This method add a component to the panel */
    private void addComponent(Panel pn, int row, int col, int width, int height, int space,
                              Component comp) {
        constraint.gridx = col;
        constraint.gridy = row;
        constraint.gridwidth = width;
        constraint.gridheight = height;
        constraint.anchor = GridBagConstraints.NORTHWEST;
        // One constraint object is reused for every component. GridBagLayout.setConstraints stores
        // a copy, so later changes do not affect earlier components.
        constraint.insets = new Insets(space, space, space, space);
        constraint.weightx = (IJ.isMacintosh()) ? 90 : 100;
        constraint.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(comp, constraint);
        pn.add(comp);
    }

    /** This method gets the weights for refinement */
    public double[] getWeightRefine() {
        double[] w = new double[NB_ENERGY];
        // A field that does not parse gives a weight of 0.
        for (int i = 0; i < NB_ENERGY; i++) w[i] = getValue(txt[i][0]);
        return w;
    }

    /** This method returns the default weights for refinement */
    public static double[] defaultWeightRefine() {
        double[] w = new double[NB_ENERGY];
        // With these defaults the weights sum to 4: gradient, uniformity, convexity and curvature
        // are 1, and the rest are 0.
        w[REGION] = 0;
        w[BACKGROUND] = 0;
        w[CONTRAST] = 0;
        w[GRADIENT] = 1;
        w[UNIFORMITY] = 1;
        w[CONVEXITY] = 1;
        w[CURVATURE] = 1;
        w[CIRCULARITY] = 0;
        return w;
    }

    /** This method normalized the weights for refinement */
    private static void normalizeWeight(double[] w) {
        double sum = 0;
        // With the defaults each non-zero weight becomes 1/4 = 0.25. If every weight is 0, the sum
        // is 0 and each weight becomes NaN.
        for (int k = 0; k < w.length; k++) sum += w[k];
        for (int k = 0; k < w.length; k++) w[k] /= sum;
    }

    /** This method gets the value in the text field of the dialog */
    private double getValue(JTextField text) {
        double d;
        try {
            // Any failure, including an empty field, is caught below and yields 0.
            d = Double.parseDouble(text.getText());
        }
        catch (Exception e) {
            d = 0;
        }
        return d;
    }
}
