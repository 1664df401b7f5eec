package galvovan.sidebars;

import java.awt.BorderLayout;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.navibar.NaviComponentFactory;
import se.pelrabex.mt.ui.navibar.UINaviBar;
import se.pelrabex.mt.ui.navibar.UINaviPanel;

/**
 * The application's look of the navigation bar: coloured headers and a divider towards the pages.
 */
public class PelrabexNaviComponentFactory implements NaviComponentFactory {

    @Override
    public JComponent createHeader(UINaviPanel panel) {
        JLabel header = new JLabel(panel.getTitle(), panel.getSmallIcon(), SwingConstants.LEADING);
        header.setOpaque(true);
        header.setBackground(UIColorScheme.PELRABEX_TAB_BACKGROUND);
        header.setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        header.setFont(header.getFont().deriveFont(java.awt.Font.BOLD));
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_BORDER_COLOR),
                BorderFactory.createEmptyBorder(5, 6, 5, 6)));
        return header;
    }

    /** Small buttons show the title too: the sidebar icons may be blank placeholders. */
    @Override
    public AbstractButton createButton(UINaviPanel panel, boolean large) {
        AbstractButton button = NaviComponentFactory.super.createButton(panel, large);
        button.setText(panel.getTitle());
        return button;
    }

    /** Puts a divider line on the bar's edge towards the pages. */
    public void initializeDividerPainter(UINaviBar bar) {
        JSeparator divider = new JSeparator(SwingConstants.VERTICAL);
        divider.setForeground(UIColorScheme.PELRABEX_BORDER_COLOR);
        bar.add(divider, BorderLayout.EAST);
    }
}
