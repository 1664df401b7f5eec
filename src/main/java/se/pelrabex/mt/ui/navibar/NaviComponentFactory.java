package se.pelrabex.mt.ui.navibar;

import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/** Creates the parts of a {@link UINaviBar}; the defaults give plain Swing components. */
public interface NaviComponentFactory {

    /** Button selecting the panel: large (title and icon) or small (icon only, title as tooltip). */
    default AbstractButton createButton(UINaviPanel panel, boolean large) {
        JToggleButton b = new JToggleButton(large ? panel.getTitle() : null, large ? panel.getIcon() : panel.getSmallIcon());
        b.setToolTipText(panel.getTitle());
        b.setHorizontalAlignment(large ? SwingConstants.LEADING : SwingConstants.CENTER);
        b.setFocusable(false);
        return b;
    }

    /** Header above the active panel's content. */
    default JComponent createHeader(UINaviPanel panel) {
        JLabel header = new JLabel(panel.getTitle());
        header.setFont(header.getFont().deriveFont(Font.BOLD));
        header.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        return header;
    }
}
