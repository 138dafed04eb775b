/*
 * Builds one row of controls (a name label, an outline checkbox, a trajectory checkbox and a
 * colour combo) inside a caller-owned GridBagLayout panel, and sends that row's settings to up to
 * two TrackerCanvas objects. The constructor places the controls at a given row. setCanvas stores
 * the canvases and sends the current flags once. After that, any checkbox change or combo
 * selection resends the name, trajectory flag, outline flag and colour to each non-null canvas.
 */
package evrovia;

import ij.IJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The controls are added to the panel passed in, not to this JPanel itself.
 */
public class ViewPanel extends JPanel implements ChangeListener, ItemListener{
    private GridBagLayout layout;
    /**
     * This constraint object is shared with the caller and overwritten on every addComponent call.
     */
    private GridBagConstraints constraint;
    
    /**
     * The order of these names must match the index-to-Color switches below: index 3 is blue in
     * both places.
     */
    private String[] list = { "white", "black", "red", "blue", "green", "cyan", "magenta", "yellow" };
    private JCheckBox chkTrajectory = new JCheckBox("", true);
    private JCheckBox chkOutline = new JCheckBox("", true);
    private JComboBox cmbColor = new JComboBox(list);
    private String name;
    private TrackerCanvas canvasRescale, canvasOriginal;
    private JPanel panel;
    private Font font = new Font ("Arial", Font.PLAIN, 10);
    
    public ViewPanel(String name,  int colorIndex, JPanel panel, int row, GridBagLayout layout, GridBagConstraints constraint){
        this.name = name;
        this.panel = panel;
        this.layout = layout;
        this.constraint = constraint;
        addComponent(row, 0, 1, 1, new JLabel(name));
        addComponent(row, 1, 1, 1, chkOutline);
        addComponent(row, 2, 1, 1, chkTrajectory);
        addComponent(row, 3, 1, 1, cmbColor);
        cmbColor.setFont(font);
        chkTrajectory.addChangeListener(this);
        chkOutline.addChangeListener(this);
        cmbColor.addItemListener(this);
        // Listeners are registered before this call, so selecting an index may fire
        // itemStateChanged. Both canvases are still null at this point, so nothing is sent.
        cmbColor.setSelectedIndex(colorIndex);
    }
    
    /**
     * Each setSelected call that changes state fires stateChanged, so a canvas can receive
     * showFlags twice, once after each checkbox changes.
     */
    public void setChecked(boolean select){
        chkOutline.setSelected(select);
        chkTrajectory.setSelected(select);
    }
    
    public void setCanvas(TrackerCanvas canvasRescale, TrackerCanvas canvasOriginal){
        this.canvasRescale = canvasRescale;
        this.canvasOriginal = canvasOriginal;
        // Red stays as the fallback when the index is outside 0 to 7, for example -1 when nothing
        // is selected.
        Color c = Color.red;
        switch (cmbColor.getSelectedIndex()){
                case 0: c = Color.white; break;
                case 1: c = Color.black; break;
                case 2: c = Color.red; break;
                case 3: c = Color.blue; break;
                case 4: c = Color.green; break;
                case 5: c = Color.cyan; break;
                case 6: c = Color.magenta; break;
                case 7: c = Color.yellow; break;
            }
        // Either canvas may be null, and only the non-null ones receive the flags.
        if (canvasRescale!=null)
        canvasRescale.showFlags(name, chkTrajectory.isSelected(), chkOutline.isSelected(), c);  
        if (canvasOriginal!=null)
        canvasOriginal.showFlags(name,  chkTrajectory.isSelected(), chkOutline.isSelected(),  c);  
    }
    
    private void addComponent(int row, int col, int width, int height, JComponent comp){
		constraint.gridx = col;
		constraint.gridy = row;
		constraint.gridwidth = width;
		constraint.gridheight = height;
		constraint.anchor = GridBagConstraints.NORTHWEST;
                constraint.insets = new Insets(2,2,2,2);
		// Every cell gets the same weight, so the spare width is shared equally across the columns
		// on any platform.
		constraint.weightx = IJ.isMacintosh() ? 90 : 100;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		// GridBagLayout stores its own copy of the constraints, so the shared object can be reused
		// for the next component.
		layout.setConstraints(comp, constraint);
		panel.add(comp);
	}
    
    @Override
    public synchronized void stateChanged(ChangeEvent e){
        Color c = Color.red;
        switch (cmbColor.getSelectedIndex()){
            case 0: c = Color.white; break;
            case 1: c = Color.black; break;
            case 2: c = Color.red; break;
            case 3: c = Color.blue; break;
            case 4: c = Color.green; break;
            case 5: c = Color.cyan; break;
            case 6: c = Color.magenta; break;
            case 7: c = Color.yellow; break;
        }
        if (canvasRescale!=null)
        canvasRescale.showFlags(name, chkTrajectory.isSelected(), chkOutline.isSelected(), c);  
        if (canvasOriginal!=null)
        canvasOriginal.showFlags(name, chkTrajectory.isSelected(), chkOutline.isSelected(), c); 
    }

    @Override
    public synchronized void itemStateChanged(ItemEvent e) { 
        Color c = Color.red;
        switch (cmbColor.getSelectedIndex()){
            case 0: c = Color.white; break;
            case 1: c = Color.black; break;
            case 2: c = Color.red; break;
            case 3: c = Color.blue; break;
            case 4: c = Color.green; break;
            case 5: c = Color.cyan; break;
            case 6: c = Color.magenta; break;
            case 7: c = Color.yellow; break;
        }
        if (canvasRescale!=null)
        canvasRescale.showFlags(name, chkTrajectory.isSelected(), chkOutline.isSelected(), c); 
        if (canvasOriginal!=null)
        canvasOriginal.showFlags(name, chkTrajectory.isSelected(), chkOutline.isSelected(), c);
    }
}
