package evrovia;

import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;

/**
 * This class implements a single popup menu to handle the position in 2D.
 * It includes Add, Enlarge, Reduce, Modify, Remove position, mark the position as a cell division,
 * clean the background image and install the current image as background.
 */
public class CustomPopup extends PopupMenu {
    /** name of the menu items */
    private String[] entries = {"Add", "Enlarge", "Reduce", "Modify", "Remove", "Get Background", "Reset Background",
                                "Mark Cell Division", "<< no selection >>"};
    /** menu items */
    public MenuItem[] mi;
    /** stack of data */
    private VectorData vdata;
    /** font used to display information */
    private Font font = new Font("Arial", Font.ITALIC, 10);
    /** image information */
    private ImageInfo info;
    /** main dialog */
    private MainDialog dlg;

    /**
     * Constructor of the class
     *
     * @param dlg: main dialog
     * @param vdata: stack of the data
     * @param info: image information
     */
    public CustomPopup(MainDialog dlg, VectorData vdata, ImageInfo info) {
        this.vdata = vdata;
        this.info = info;
        this.dlg = dlg;

        mi = new MenuItem[entries.length + 1];

        // generate a popup menu
        for (int i = 0; i < entries.length; i++) {
            // The padding widens the menu when it first opens; update() sets the labels back to
            // the unpadded entries.
            mi[i] = new MenuItem(entries[i] + "      ");
            add(mi[i]);
            // The separators after Remove (index 4) and Reset Background (index 6) depend on the
            // order of entries. update() also relies on fixed indexes 1 to 8.
            if (i == 4) addSeparator();
            if (i == 6) addSeparator();
            // Every item reports to the main dialog, so the dialog must tell the items apart by
            // event source.
            mi[i].addActionListener(dlg);
        }

        // The last entry is a label that update() sets to the selected track name. At construction
        // it is shown disabled.
        mi[8].setFont(font);
        mi[8].setEnabled(false);
    }

    /**
     * This method is called before to show the popup menu.
     * It selects the first active track.
     *
     * @param t: current time index
     * @param mouse: current mouse position
     */
    public void update(int t, Snake2DNode mouse) {
        boolean fix = dlg.chkBackgroundFix.isSelected();
        Data[] datas = vdata.getActive();

        // if there is no track
        if (datas == null) {
            for (int i = 0; i < entries.length; i++) mi[i].setEnabled(false);
            return;
        }

        // if border
        if (mouse.x < 10 || mouse.y < 10 ||
            mouse.x > info.nx - 10 || mouse.y > info.ny - 10) {
            // Within 10 pixels of the image edge nothing is offered. With nx = 512, x must lie in
            // 10..502.
            for (int i = 0; i < entries.length; i++) mi[i].setEnabled(false);
            return;
        }

        // take the first active track
        Data data = datas[0];
        vdata.updateGUI(data.getName());

        for (int i = 0; i < entries.length; i++) mi[i].setEnabled(true);

        for (int i = 0; i < entries.length; i++) mi[i].setLabel(entries[i]);
        // isManual is false for out-of-range t or a null estimate. This short-circuit lets the
        // next line read estimate[t] without further checks.
        mi[1].setEnabled(data.isManual(t));
        // Reduce is offered only while the radius is above 7.
        mi[2].setEnabled(data.isManual(t) && data.estimate[t].radius > 7);
        mi[3].setEnabled(data.isManual(t));
        mi[4].setEnabled(data.isManual(t));
        // Background items depend only on the background-fix checkbox, not on the track.
        mi[5].setEnabled(fix);
        mi[6].setEnabled(fix);
        mi[8].setLabel("<<" + data.getName() + ">>");
    }
}
