/*
 * Shades cells by each row's shape value on a scale fixed when update is called. update reads the
 * minimum and maximum from the data, so it needs non-null data.
 */
package evrovia;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ShapeTableRenderer extends DefaultTableCellRenderer {
  private Data data;
  private double[] minmax;

  public void update(Data data) {
    this.data = data;
    minmax = data.getMinMaxShapeValue();
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    if(data == null) {
      return comp;
    }

    comp.setBackground(Color.white);
    if(data.isShaped(row)) {
      double v = data.shape[row].valueShaped;
      // Maps linearly so the maximum gives 0 and the minimum 255. For example, with min 10, max 20
      // and value 15 the shade is 127. The result is clamped to 0..255, so colours run from blue
      // to magenta.
      int shade = (int)(255*(minmax[1]-v)/(minmax[1]-minmax[0]));
      shade = shade < 0 ? 0 : shade > 255 ? 255 : shade;
      comp.setBackground(new Color(shade, 0, 255));
    }
    return comp;
  }
}
