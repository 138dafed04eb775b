/*
 * Shows one row per frame: frame number, center coordinates and the value from each processing
 * stage. The expert layout has seven columns; the standard one has six, without Ref. Callers fill
 * rows through the add methods, or rebuild all rows with setActiveData, which also hands the data
 * to the cell-colouring renderers. Values are written straight into the array the JTable reads,
 * which fires no model events, so each write is followed by a repaint. Row selection drives the
 * two image stacks through the selection listener.
 */
package evrovia;

import ij.IJ;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DecimalFormat;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

public class TimingTable {
  private JTable jtable;
  private JScrollPane scrollPane;
  private JViewport viewport;

  private String[] headerNonExpert = { "t", "x", "y", "Trace", "Shape", "Meas." };
  private String[] headerExpert = { "t", "x", "y", "Trace", "Shape", "Ref.", "Meas." };
  private Object[][] dataTable;
  private int htableExpert = 700;
  private int htableNonExpert = 450;
  private int wtable = 300;
  private ImageInfo info;

  private ShapeTableRenderer str;
  private TraceTableRenderer ttr;
  private TimingTableRenderer ptr;
  private RefineTableRenderer rtr;
  /**
   * Pads to three digits, so frame index 6 shows "007". Trace values also pass through it and are
   * rounded to whole numbers.
   */
  private DecimalFormat format = new DecimalFormat("000");
  private boolean expert;

  public TimingTable(ImageInfo info, boolean expert) {
    this.info = info;

    this.expert = expert;
    if(expert) {
      dataTable = new Object[info.nt][headerExpert.length];
      for(int t = 0; t < info.nt; t++) {
        // Row t shows t+1, matching the 1-based slice numbering.
        dataTable[t][0] = format.format(t+1);
      }
      jtable = new JTable(dataTable, headerExpert);
    }
    else {
      dataTable = new Object[info.nt][headerNonExpert.length];
      for(int t = 0; t < info.nt; t++) {
        dataTable[t][0] = format.format(t+1);
      }
      jtable = new JTable(dataTable, headerNonExpert);
    }

    jtable.getColumnModel().getColumn(0).setPreferredWidth(100);
    jtable.getColumnModel().getColumn(0).setPreferredWidth(50);
    jtable.getColumnModel().getColumn(0).setPreferredWidth(50);
    jtable.setPreferredScrollableViewportSize(new Dimension(wtable, expert ? htableExpert : htableNonExpert));
    scrollPane = new JScrollPane(jtable);
    // After wrapping in the scroll pane, the table's parent is its viewport, so this must follow
    // the JScrollPane creation.
    viewport = (JViewport)(jtable.getParent());

    SelectionListener listener = new SelectionListener(jtable, info.impRescale, info.impOriginal);
    ListSelectionModel rowSM = jtable.getSelectionModel();
    ListSelectionModel colSM = jtable.getColumnModel().getSelectionModel();
    // One listener serves both models and tells them apart by event source.
    colSM.addListSelectionListener(listener);
    rowSM.addListSelectionListener(listener);

    jtable.setColumnSelectionAllowed(true);
    jtable.setRowSelectionAllowed(true);

    ptr = new TimingTableRenderer();
    ttr = new TraceTableRenderer();
    str = new ShapeTableRenderer();
    rtr = new RefineTableRenderer();

    // Columns 0–2 share the renderer that greys manual rows; column 3 shows trace state and column
    // 4 shape shading.
    jtable.getColumnModel().getColumn(0).setCellRenderer(ptr);
    jtable.getColumnModel().getColumn(1).setCellRenderer(ptr);
    jtable.getColumnModel().getColumn(2).setCellRenderer(ptr);

    jtable.getColumnModel().getColumn(3).setCellRenderer(ttr);
    jtable.getColumnModel().getColumn(4).setCellRenderer(str);
    // Only the expert table has the Ref. column.
    if(expert) jtable.getColumnModel().getColumn(5).setCellRenderer(rtr);
  }

  public void repaint() {
    jtable.repaint();
  }

  public void updatePosition(Data data) {
    ptr.update(data);
  }

  public void updateShape(Data data) {
    str.update(data);
  }

  public void setActiveData(Data data) {
    // Clean table
    for(int t = 0; t < info.nt; t++) {
      // Column 0 keeps its frame number.
      dataTable[t][1] = "";
      dataTable[t][2] = "";
      dataTable[t][3] = "";
      dataTable[t][4] = "";
      dataTable[t][5] = "";

      if(expert) {
        dataTable[t][6] = "";
      }
    }

    if(data != null) {
      // Add the available positions
      for(int t = 0; t < info.nt; t++) {
        // Each stage rewrites x and y, so the center shown comes from the last available stage.
        // The order is estimate, trace, shape, smooth, refine, measure.
        if(data.isEstimated(t)) {
          addLinearPosition(data.estimate[t]);
        }
        if(data.isTraced(t)) {
          addTracedPosition(data.trace[t], false);
        }
        if(data.isShaped(t)) {
          addShapedPosition(data.shape[t], false);
        }
        if(data.isSmoothed(t)) {
          // Smoothed and refined values share column 5 of the expert table, so refined wins when
          // both exist.
          addSmoothedPosition(data.smooth[t], false);
        }
        if(data.isRefined(t)) {
          addRefinedPosition(data.refine[t], false);
        }
        if(data.isMeasured(t)) {
          // Measured values go to column 6 in the expert layout and to column 5 otherwise.
          addMeasuredPosition(data.measure1[t], false);
        }
      }
    
      // Puts back the renderers that a call without data replaced.
      jtable.getColumnModel().getColumn(0).setCellRenderer(ptr);
      jtable.getColumnModel().getColumn(1).setCellRenderer(ptr);
      jtable.getColumnModel().getColumn(2).setCellRenderer(ptr);
      jtable.getColumnModel().getColumn(4).setCellRenderer(str);
      // Renderers get the new data before the repaint, so colours match the new rows.
      updatePosition(data);
      updateShape(data);
      ttr.update(data);
      rtr.update(data);
      jtable.repaint();
    }
    else {
      // Custom renderers are replaced until data is set again. The trace column keeps its
      // renderer.
      jtable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer());
      jtable.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer());
      jtable.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer());
      jtable.getColumnModel().getColumn(4).setCellRenderer(new DefaultTableCellRenderer());
      jtable.repaint();
    }
  }

  /**
   * Clears one row except its frame number; t must be a valid row index.
   */
  public void resetPosition(int t) {
    dataTable[t][1] = "";
    dataTable[t][2] = "";
    dataTable[t][3] = "";
    dataTable[t][4] = "";
    dataTable[t][5] = "";
    if(expert) {
      dataTable[t][6] = "";
    } 
    jtable.repaint();
  }

  public JScrollPane getJScrollPane() {
    return scrollPane;
  }

  public void addLinearPosition(PositionTime pos) {
    // A linear estimate fills only the coordinates.
    dataTable[pos.t][1] = IJ.d2s(pos.center.x, 1);
    dataTable[pos.t][2] = IJ.d2s(pos.center.y, 1);
    jtable.repaint();
  }

  public void addTracedPosition(PositionTime pos, boolean scroll) {
    dataTable[pos.t][1] = IJ.d2s(pos.center.x, 1);
    dataTable[pos.t][2] = IJ.d2s(pos.center.y, 1);
    dataTable[pos.t][3] = format.format(pos.valueTraced);

    if(scroll) {
      scrollTable(pos.t);
    }
    jtable.repaint();
  }

  public void addShapedPosition(PositionTime pos, boolean scroll) {
    dataTable[pos.t][1] = IJ.d2s(pos.center.x, 1);
    dataTable[pos.t][2] = IJ.d2s(pos.center.y, 1);

    dataTable[pos.t][4] = IJ.d2s(pos.valueShaped, 1);

    if(scroll) {
      scrollTable(pos.t);
    }
    jtable.repaint();
  }

  public void addRefinedPosition(PositionTime pos, boolean scroll) {
    dataTable[pos.t][1] = IJ.d2s(pos.center.x, 1);
    dataTable[pos.t][2] = IJ.d2s(pos.center.y, 1);

    if(expert) dataTable[pos.t][5] = IJ.d2s(pos.valueRefined, 1);

    if(scroll) {
      scrollTable(pos.t);
    }
    jtable.repaint();
  }

  public void addSmoothedPosition(PositionTime pos, boolean scroll) {
    dataTable[pos.t][1] = IJ.d2s(pos.center.x, 1);
    dataTable[pos.t][2] = IJ.d2s(pos.center.y, 1);

    if(expert) dataTable[pos.t][5] = IJ.d2s(pos.valueSmoothed, 1);

    if(scroll) {
      scrollTable(pos.t);
    }
    jtable.repaint();
  }

  public void addMeasuredPosition(PositionTime pos, boolean scroll) {
    dataTable[pos.t][1] = IJ.d2s(pos.center.x, 1);
    dataTable[pos.t][2] = IJ.d2s(pos.center.y, 1);

    if(expert) {
      dataTable[pos.t][6] = IJ.d2s(pos.valueMeasured, 1);
    }
    else {
      dataTable[pos.t][5] = IJ.d2s(pos.valueMeasured, 1);
    }

    if(scroll) {
      scrollTable(pos.t);
    }
    jtable.repaint();
  }

  public void scrollTable(int t) {
    // Selecting the row also fires the selection listener, which moves both stacks to slice t+1.
    jtable.setRowSelectionInterval(t, t);
    Rectangle rect = jtable.getCellRect(t, 0, true);

    Point pt = viewport.getViewPosition();
    // Converts the cell rectangle from table coordinates to viewport coordinates by subtracting
    // the current view position.
    rect.setLocation(rect.x-pt.x, rect.y-pt.y);
    viewport.scrollRectToVisible(rect);
  }
}
