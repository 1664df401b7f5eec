/*
 * Static Swing helpers that find the screen under a component, centre a window on a screen's
 * usable area, switch a frame's maximized state and run a file chooser with an optional extension
 * filter. centerOnScreen moves the window later, on the event dispatch thread, and reports through
 * the returned future. Callers should wait on that future, not on the method's return, before they
 * rely on the window's position.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/** Window placement and file selection helpers. */
public class UISwingUtils {

    private UISwingUtils() {
    }

    public static GraphicsDevice defaultScreen() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    }

    /** The screen showing the component's centre (default screen if none). */
    public static GraphicsDevice getScreen(Component c) {
        if(c != null && c.isShowing()) {
            Point p = c.getLocationOnScreen();
            // getLocationOnScreen gives the top-left corner, so half the size is added to test the
            // centre: a 400x300 component at (1900, 100) has its centre at (2100, 250), which is
            // on a second screen starting at x = 1920.
            p.translate(c.getWidth() / 2, c.getHeight() / 2);
            for(GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                // A centre that lies in a gap between screens matches no device and falls back to
                // the default screen.
                if(d.getDefaultConfiguration().getBounds().contains(p)) {
                    return d;
                }
            }
        }
        return defaultScreen();
    }

    /** Centres the window on the screen's usable area once pending layout is done; completes after moving it. */
    public static CompletableFuture<Void> centerOnScreen(Window window, GraphicsDevice screen) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                Rectangle b = screen.getDefaultConfiguration().getBounds();
                Insets in = Toolkit.getDefaultToolkit().getScreenInsets(screen.getDefaultConfiguration());
                // Screen insets take off areas such as task bars: bounds of 1920x1080 with a
                // 40-pixel bottom inset leave 1920x1040, so an 800x600 window goes to (560, 220).
                int w = b.width - in.left - in.right;
                int h = b.height - in.top - in.bottom;
                // Math.max keeps a window that is larger than the usable area at that area's
                // top-left corner, instead of pushing it above or left of the screen.
                window.setLocation(b.x + in.left + Math.max(0, (w - window.getWidth()) / 2),
                        b.y + in.top + Math.max(0, (h - window.getHeight()) / 2));
                result.complete(null);
            } catch(RuntimeException ex) {
                // A runtime failure, for example from a null screen or window, reaches the caller
                // through the future instead of being lost on the event thread.
                result.completeExceptionally(ex);
            }
        });
        return result;
    }

    public static void setMaximized(Frame frame, boolean maximized) {
        int state = frame.getExtendedState();
        // Only the MAXIMIZED_BOTH bits change; other state bits such as ICONIFIED are kept.
        frame.setExtendedState(maximized ? state | Frame.MAXIMIZED_BOTH : state & ~Frame.MAXIMIZED_BOTH);
    }

    public static boolean isMaximized(Frame frame) {
        // Both bits must be set, so a frame maximized only horizontally or only vertically counts
        // as not maximized.
        return (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
    }

    /**
     * Lets the user pick a file. Type is JFileChooser.OPEN_DIALOG or SAVE_DIALOG; extensions like ".publishx".
     * Returns null on cancel.
     */
    public static File selectFile(Component parent, int type, File startDir, String title, String approveText,
            String filterDescription, String[] extensions) {
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setDialogType(type);
        chooser.setDialogTitle(title);
        chooser.setApproveButtonText(approveText);
        if(extensions != null && extensions.length > 0) {
            chooser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Folders always pass, so the user can still open them to look inside.
                    if(f.isDirectory()) {
                        return true;
                    }
                    String name = f.getName().toLowerCase();
                    for(String ext : extensions) {
                        // Both sides are lowercased, so '.PublishX' accepts 'a.publishx'; an
                        // extension given without its dot also matches any name that merely ends
                        // in those letters.
                        if(name.endsWith(ext.toLowerCase())) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public String getDescription() {
                    return filterDescription;
                }
            });
        }
        // showDialog sets the approve text again, and any result other than APPROVE_OPTION,
        // including an error, returns null as a cancel does.
        return chooser.showDialog(parent, approveText) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
