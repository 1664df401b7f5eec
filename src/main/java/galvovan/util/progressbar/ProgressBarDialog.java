/*
 * Builds a modal dialog with a text line, a progress bar and OK and Cancel buttons, all driven by
 * property events from a mediator. createDialog wires the two: each mediator property maps onto
 * one widget, and the showing property opens or hides the dialog.
 */
package galvovan.util.progressbar;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import galvovan.language.Babel;

/**
 * Modal progress dialog driven by a {@link DefaultProgressBarMediator}.
 */
public class ProgressBarDialog extends JDialog {

    private final JLabel text = new JLabel(" ");
    private final JProgressBar bar = new JProgressBar();
    private final JButton ok = new JButton(Babel.getInstance().getLanguageBundle().getString("Ok"));
    private final JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));

    private ProgressBarDialog(Window owner) {
        super(owner, ModalityType.APPLICATION_MODAL);
        // The window's close button does nothing; the dialog hides only through OK, Cancel or the
        // mediator.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setLayout(new MigLayout("wrap 1, insets dialog", "[grow,fill,300lp]"));
        add(text);
        add(bar);
        add(ok, "split 2, right, growx 0");
        add(cancel, "growx 0");
        ok.addActionListener(e -> setVisible(false));
        // Both buttons hide the dialog; only Cancel also marks the mediator cancelled, through the
        // listener added in createDialog.
        cancel.addActionListener(e -> setVisible(false));
    }

    public static ProgressBarDialog createDialog(DefaultProgressBarMediator mediator, Window owner) {
        ProgressBarDialog dialog = new ProgressBarDialog(owner);
        dialog.cancel.addActionListener(e -> mediator.hideDialog(true));
        mediator.addListener(e -> {
            Object v = e.getNewValue();
            switch (e.getPropertyName()) {
                case DefaultProgressBarMediator.TITLE:
                    dialog.setTitle((String) v);
                    break;
                case DefaultProgressBarMediator.TEXT:
                    dialog.text.setText((String) v);
                    break;
                case DefaultProgressBarMediator.INDETERMINATE:
                    dialog.bar.setIndeterminate((Boolean) v);
                    break;
                case DefaultProgressBarMediator.OK_VISIBLE:
                    dialog.ok.setVisible((Boolean) v);
                    break;
                case DefaultProgressBarMediator.CANCEL_VISIBLE:
                    dialog.cancel.setVisible((Boolean) v);
                    break;
                // Only the showing property reaches this branch: true packs, centres on the owner
                // and shows; false hides.
                default:
                    if ((Boolean) v) {
                        dialog.pack();
                        dialog.setLocationRelativeTo(owner);
                        // For a modal dialog this call blocks until it is hidden while events keep
                        // being dispatched, so later text updates and the hiding event still
                        // arrive.
                        dialog.setVisible(true);
                    } else {
                        dialog.setVisible(false);
                    }
            }
        });
        return dialog;
    }
}
