package se.pelrabex.mt.ui.navibar;

import javax.swing.Icon;
import javax.swing.JComponent;

/** One entry of a {@link UINaviBar}: title, icons and content. */
public abstract class UINaviPanel {

    public abstract String getTitle();

    /** Icon of the large button. */
    public abstract Icon getIcon();

    /** Icon of the small (overflow) button. */
    public abstract Icon getSmallIcon();

    public abstract JComponent getContent();
}
