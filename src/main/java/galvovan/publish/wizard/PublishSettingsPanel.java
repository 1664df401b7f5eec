package galvovan.publish.wizard;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wizard page holding the settings editor a publish service supplies for one publication.
 */
public class PublishSettingsPanel extends JPanel {

    private final PublishWizard wizard;
    private final JComponent editor;

    public PublishSettingsPanel(PublishWizard wizard, JComponent editor) {
        super(new BorderLayout());
        this.wizard = wizard;
        this.editor = editor;
        add(editor, BorderLayout.CENTER);
    }

    void setup() {
        wizard.setNextEnabled(true);
        editor.requestFocusInWindow();
    }
}
