/*
 * Builds a read-only, sortable table of menu item names and their key shortcuts. It takes every
 * JFrame that has a menu bar and is either the owner or visible. It walks each of their menus
 * recursively and adds one row for each item that has an accelerator.
 */
package galvovan;

import galvovan.language.Babel;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import net.miginfocom.swing.MigLayout;
import org.jdesktop.swingx.JXTable;

/**
 * Lists the keyboard shortcuts of the menus of the open windows.
 */
public class ShortcutsDialog extends JDialog {

    public ShortcutsDialog(Frame owner, boolean modal) {
        super(owner, modal);
        ResourceBundle lang = Babel.getInstance().getLanguageBundle();
        setTitle(lang.getString("ShortcutsDialog.title"));
        // Overriding isCellEditable makes the name and shortcut cells read-only.
        DefaultTableModel model = new DefaultTableModel(new Object[]{lang.getString("Name"), lang.getString("ShortcutsDialog.shortcut")}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        List<JFrame> frames = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            // The owner is included even while hidden; other frames count only when visible.
            if (w instanceof JFrame && ((JFrame) w).getJMenuBar() != null && (w == owner || w.isVisible())) {
                frames.add((JFrame) w);
            }
        }
        for (JFrame f : frames) {
            JMenuBar bar = f.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                collect(bar.getMenu(i), model);
            }
        }
        JXTable table = new JXTable(model);
        // Rows start in frame order, then menu order; clicking a header sorts them by that column.
        table.setAutoCreateRowSorter(true);
        JButton close = new JButton(lang.getString("Close"));
        close.addActionListener(e -> dispose());
        getContentPane().setLayout(new MigLayout("fill", "[grow]", "[grow][]"));
        getContentPane().add(new JScrollPane(table), "grow, wrap");
        getContentPane().add(close, "right");
        // Enter activates Close.
        getRootPane().setDefaultButton(close);
        setSize(480, 420);
    }

    private static void collect(JMenu menu, DefaultTableModel model) {
        // JMenuBar.getMenu returns null for a component that is not a JMenu, so nulls are skipped
        // here.
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            // Submenus are searched recursively; separators come back as null items and are
            // skipped.
            if (item instanceof JMenu) {
                collect((JMenu) item, model);
            } else if (item != null && item.getAccelerator() != null) {
                KeyStroke k = item.getAccelerator();
                String mods = java.awt.event.InputEvent.getModifiersExText(k.getModifiers());
                String key = java.awt.event.KeyEvent.getKeyText(k.getKeyCode());
                // The shortcut text joins the modifier names to the key, as in Ctrl+S; without
                // modifiers it is the key name alone, as in F5.
                model.addRow(new Object[]{item.getText(), mods.isEmpty() ? key : mods + "+" + key});
            }
        }
    }
}
