/*
 * Keeps two image stacks in step with the table. When the row selection changes, both stacks jump
 * to the slice for the lowest selected row. Column-selection events reach the same listener but
 * change nothing.
 */
package evrovia;

import ij.ImagePlus;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectionListener implements ListSelectionListener {
  private JTable table;
  private ImagePlus impRescale;
  private ImagePlus impOriginal;

  public SelectionListener(JTable table, ImagePlus impRescale, ImagePlus impOriginal) {
    this.table = table;
    this.impRescale = impRescale;
    this.impOriginal = impOriginal;
  }

  public void valueChanged(ListSelectionEvent e) {
    ListSelectionModel lsm = (ListSelectionModel)e.getSource();

    if(lsm == table.getSelectionModel() && table.getRowSelectionAllowed()) {
      if(lsm.isSelectionEmpty()) {
        System.out.println("Empty");
      }
      else {
        int row = lsm.getMinSelectionIndex();
        // Table rows count from 0 and stack slices from 1, so row 0 shows slice 1 in both stacks.
        impRescale.setSlice(row+1);
        impOriginal.setSlice(row+1);
      }
    }
    else if(lsm == table.getColumnModel().getSelectionModel() && table.getColumnSelectionAllowed()) {
    }
  }
}
