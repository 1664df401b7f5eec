/*
 * Builds a read-only text of version, Java, system and log-file details followed by the log
 * content. It shows the text with buttons to copy it, open the log folder or close. logFile and
 * readLog handle a missing or unreadable log file: the path prints as '-' and the in-memory text
 * log from LoggZookeeper is shown instead.
 */
package se.pelrabex.mt.gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import galvovan.Application;
import galvovan.logg.LoggZookeeper;
import net.miginfocom.swing.MigLayout;

/**
 * Support information for the helpdesk: version, Java, operating system, log
 * file location and the content of the log, ready to copy.
 */
public class SupportDialog extends JDialog {

    private static final Logger LOG = Logger.getLogger(SupportDialog.class.getName());

    public SupportDialog(Frame owner, boolean modal, ResourceBundle bundle) {
        super(owner, bundle.getString("SupportDialog.title"), modal);
        // Null when LoggZookeeper cannot give a log file; the folder button and readLog both check
        // for this.
        Path logFile = logFile();
        StringBuilder info = new StringBuilder();
        info.append(bundle.getString("SupportDialog.version")).append(' ').append(Application.getVersionName()).append('\n');
        info.append("Java: ").append(System.getProperty("java.version")).append(" (")
                .append(System.getProperty("java.vendor")).append(")\n");
        info.append(bundle.getString("SupportDialog.os")).append(' ').append(System.getProperty("os.name"))
                .append(' ').append(System.getProperty("os.version")).append(' ')
                .append(System.getProperty("os.arch")).append('\n');
        info.append(bundle.getString("SupportDialog.logFile")).append(' ')
                .append(logFile == null ? "-" : logFile.toString()).append("\n\n");
        // The whole file is read into the text area, however long it is.
        info.append(readLog(logFile));

        JTextArea text = new JTextArea(info.toString());
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Keeps the view at the top of the text.
        text.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(720, 460));

        JButton copy = new JButton(bundle.getString("Copy"));
        // Copies the full text, both the details and the log, to the system clipboard.
        copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(text.getText()), null));
        JButton openFolder = new JButton(bundle.getString("SupportDialog.openLogFolder"));
        // Enabled only when the log file is known and the desktop is supported, so the action's
        // logFile is not null. A failure to open the folder, such as a path without a parent, is
        // only logged.
        openFolder.setEnabled(logFile != null && Desktop.isDesktopSupported());
        openFolder.addActionListener(e -> {
            try {
                Desktop.getDesktop().open(logFile.getParent().toFile());
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Could not open the log folder", ex);
            }
        });
        JButton close = new JButton(bundle.getString("Close"));
        close.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new MigLayout("insets 8", "[]push[][]"));
        buttons.add(openFolder);
        buttons.add(copy);
        buttons.add(close);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter closes the dialog.
        getRootPane().setDefaultButton(close);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    private static Path logFile() {
        try {
            // Any RuntimeException from the lookup is logged and treated as having no log file.
            return LoggZookeeper.getLogFile();
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "No log file", ex);
            return null;
        }
    }

    private static String readLog(Path logFile) {
        if (logFile == null) {
            // Without a file, or after a read error, the in-memory text log is shown instead.
            return LoggZookeeper.getTextLog();
        }
        try {
            // Decoded as UTF-8 whatever the platform charset.
            return new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not read the log file", ex);
            return LoggZookeeper.getTextLog();
        }
    }
}
