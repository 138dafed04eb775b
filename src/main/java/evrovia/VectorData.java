package evrovia;

import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
   This class extends Vector and include also the list and a table
*/
@SuppressWarnings("serial")
public class VectorData extends Vector {
	private JList lst;
	private TimingTable table;
	private TrackerCanvas canvasRescale;
	private TrackerCanvas canvasOriginal;

	public VectorData(JList lst, TimingTable table,
  			TrackerCanvas canvasRescale, TrackerCanvas canvasOriginal) {
		super();
		this.lst = lst;
		this.table = table;
		this.canvasRescale = canvasRescale;
		this.canvasOriginal = canvasOriginal;
		table.repaint();
	}

	public void add(Data data) {
		super.add(data);
		// updateGUI then selects the new item, so it stays active.
		table.setActiveData(data);
		updateGUI(size()-1);
	}

	public Data[] getActive() {
		// Two passes size the array to exactly the valid selected indices. The result is null, not
		// an empty array, when none is valid.
		int[] indices = lst.getSelectedIndices();
		int count = 0;
		for (int i=0;i<indices.length;i++) {
			int index = indices[i];
			if (index<0 || index>=size()) continue;
			count++;
		}
		if (count <= 0) return null;
		Data[] datas = new Data[count];
		count = 0;
		for (int i=0;i<indices.length;i++) {
			int index = indices[i];
			if (index<0 || index>=size()) continue;
			datas[count++] = (Data)super.get(index);
		}
		return datas;
	}

	/**
	 * Sets the data selected in the list as the active data of the
	 * table, or none if nothing is selected.
	 **/
	public void setActive() {
		// With several items selected, this is the lowest index.
		int index = lst.getSelectedIndex();
		if (index<0) {
			table.setActiveData(null);
		} else {
			table.setActiveData((Data)super.get(index));
		}
		table.repaint();
	}

	public void remove() {
		if (size() <= 0) return;
		int index = lst.getSelectedIndex();
		if (index < 0) return;
		super.remove(index);
		((DefaultListModel)lst.getModel()).remove(index);
		// After a removal the selection returns to the first item.
		updateGUI(0);
	}

	public void updateGUI(int index) {
		((DefaultListModel)lst.getModel()).removeAllElements();
		for (int i=0;i<size();i++) {
			((DefaultListModel)lst.getModel()).addElement(((Data)get(i)).getName());
		}
		// An out-of-range index leaves nothing selected, so setActive clears the table's active
		// data.
		if (index >= 0 && index<size()) lst.setSelectedIndex(index);
		setActive();
		table.repaint();
		canvasRescale.repaint();
		canvasOriginal.repaint();
	}

	/**
	 * This method does not assume anything about index. The item to
	 * select is identified by its name.
	 **/
	public void updateGUI(String item) {
		((DefaultListModel)lst.getModel()).removeAllElements();
		int selected = 0;
		for (int i=0;i<size();i++) {
			String name = ((Data)get(i)).getName();
			((DefaultListModel)lst.getModel()).addElement(name);
			// Matching uses ==, so item must be the identical String object. Without a match, item
			// 0 is selected.
			if (name == item) selected = i;
		}
		lst.setSelectedIndex(selected);
		setActive();
		table.repaint();
		canvasRescale.repaint();
		canvasOriginal.repaint();
	}
}
