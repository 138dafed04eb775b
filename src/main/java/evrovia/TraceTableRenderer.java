/*
 * Colours cells white, or red where the data marks that row's trace as optimized. Until update
 * supplies data, the default look, including selection highlight, is kept.
 */
package evrovia;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TraceTableRenderer extends DefaultTableCellRenderer {
  private Data data;

  public void update(Data data) {
    this.data = data;
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    if(data == null) {
      return comp;
    }

    comp.setBackground(Color.white);
    if(data.isOptimizedTrace(row)) {
      comp.setBackground(Color.red);
    }
    return comp;
  }
}
