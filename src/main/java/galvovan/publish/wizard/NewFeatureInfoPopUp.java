package galvovan.publish.wizard;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Tutorial balloon announcing a new feature (shown once by the caller).
 */
public class NewFeatureInfoPopUp extends UIPopup {

    public NewFeatureInfoPopUp(Window owner, String text) {
        super(true, false, true);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        panel.add(new JLabel("<html><div style='width:200px'>" + text + "</div></html>"), BorderLayout.CENTER);
        add(panel);
        pack();
    }

    @Override
    protected void onConfirm() {
        // No OK button: the balloon only closes.
    }
}
