package galvovan.sidebars;

import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.ui.navibar.UINaviBar;

/**
 * Link between the navigation bar and the shell actions. Neither side offers events or actions to
 * connect yet, so MainFrame only keeps this object.
 */
public class NavigationBarListener {

    public NavigationBarListener(UINaviBar bar, ShellActions actions) {
    }
}
