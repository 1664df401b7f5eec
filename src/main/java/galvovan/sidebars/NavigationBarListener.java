package galvovan.sidebars;

import galvovan.ApplicationProperties;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.ui.navibar.UINaviBar;

/**
 * Link between the navigation bar and the shell actions: when the bar is shown or hidden, the sidebars action follows
 * and the choice is kept for the next start ("showTree", read by MainFrame.initAppearance).
 */
public class NavigationBarListener {

    public NavigationBarListener(UINaviBar bar, ShellActions actions) {
        actions.setSidebarsShown(bar.isVisible());
        bar.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                shown(true);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                shown(false);
            }

            private void shown(boolean visible) {
                actions.setSidebarsShown(visible);
                ApplicationProperties.setBoolean("showTree", visible);
            }
        });
    }
}
