/*
 * Colours cells in the columns it is set on: white, or light grey for rows the data marks as
 * manual. White is set before the data check, so cells are white even without data, and selection
 * highlight is always replaced.
 */
package evrovia;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TimingTableRenderer extends DefaultTableCellRenderer {
  private Data data;

  public void update(Data data) {
    this.data = data;
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    comp.setBackground(Color.white);

    if(data == null) {
      return comp;
    }

    if(data.isManual(row)) {
      comp.setBackground(Color.lightGray);
    }
    return comp;
  }
}
