/*
 * Colours table cells by row once data is set: white, or red where the data marks that row's
 * refinement as optimized. The background is set after the default styling, so selected rows lose
 * their highlight here. With no data, the default look is kept.
 */
package evrovia;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class RefineTableRenderer extends DefaultTableCellRenderer {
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
    if(data.isOptimizedRefine(row)) {
      comp.setBackground(Color.red);
    }
    return comp;
  }
}
