/*
 * Modal dialog that edits a publish profile's title, description, model selection, start model and
 * logo. It presets the controls from the settings object it is given. On Ok it writes the choices
 * back into that same object, serializes it into the profile's data and sets the title and
 * description. edit shows the dialog, blocks until it closes and reports whether Ok stored the
 * changes.
 */
package galvovan.publish.service;

import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTModelHeader;

/** Modal editor of a web or report profile: title, description, content (models, start model) and logo. */
class ProfileEditor extends JDialog {

    private static final Logger LOG = Logger.getLogger(ProfileEditor.class.getName());

    private final MutablePublishProfile profile;
    /**
     * Parsed copy of the profile's data. save overwrites its models, startModel and logo keys and
     * keeps any other keys.
     */
    private final ObjectNode settings;
    private final JTextField title = new JTextField(30);
    private final JTextArea description = new JTextArea(3, 30);
    private final JList<MTModelHeader> models = new JList<>();
    private final JComboBox<Object> startModel = new JComboBox<>();
    private final JLabel logo = new JLabel();
    /**
     * PNG bytes of the current logo, null for none; save writes exactly these bytes.
     */
    private byte[] logoData;
    /**
     * Set only after the profile has taken the new data; Cancel or closing the window leaves it
     * false.
     */
    private boolean saved;

    ProfileEditor(Window owner, MutablePublishProfile profile, ObjectNode settings, boolean showContent) {
        super(owner, AbstractPublishService.BUNDLE.getString("ProfilesPanel.editProfile"), ModalityType.APPLICATION_MODAL);
        this.profile = profile;
        this.settings = settings;
        // Two columns, label and control; the third row, holding the model list, takes the extra
        // height.
        setLayout(new MigLayout("wrap 2, insets dialog", "[][grow,fill]", "[][][grow,fill][][][]"));
        title.setText(profile.getTitle());
        description.setText(profile.getDescription());
        description.setLineWrap(true);

        // Sorted once, and the same order fills both the list and the combo box, so index i in all
        // is row i of the list.
        List<MTModelHeader> all = new ArrayList<>(ExtensionFramework.getStore().getCurrentWorkspace().findModelHeaders());
        all.sort(Comparator.comparing(MTModelHeader::getTitle, String.CASE_INSENSITIVE_ORDER));
        models.setListData(all.toArray(new MTModelHeader[0]));
        // The first entry is a plain string standing for no start model; save stores null when it
        // is selected.
        startModel.addItem(AbstractPublishService.BUNDLE.getString("ProfileEditor.noStartModel"));
        Set<Long> ids = new HashSet<>();
        settings.path("models").forEach(id -> ids.add(id.asLong()));
        for (int i = 0; i < all.size(); i++) {
            startModel.addItem(all.get(i));
            if (ids.contains(all.get(i).getID())) {
                models.addSelectionInterval(i, i);
            }
            // Matched by UUID text, as models() does; with no match the no-start entry stays
            // selected.
            if (all.get(i).getUUID().equals(settings.path("startModel").asText())) {
                startModel.setSelectedItem(all.get(i));
            }
        }
        // One renderer serves both controls: model headers show their titles, and the no-start
        // string is shown as is.
        DefaultListCellRenderer titles = new DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, value instanceof MTModelHeader ? ((MTModelHeader) value).getTitle() : value,
                        index, selected, focus);
            }
        };
        models.setCellRenderer(titles);
        startModel.setRenderer(titles);
        try {
            // The logo is stored as Base64 text, which binaryValue decodes. If that fails,
            // logoData stays null, so saving drops the old logo.
            setLogo(settings.hasNonNull("logo") ? settings.get("logo").binaryValue() : null);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Unreadable logo", ex);
        }

        JButton chooseLogo = new JButton(AbstractPublishService.BUNDLE.getString("ProfileEditor.chooseLogo"));
        chooseLogo.addActionListener(e -> chooseLogo());
        JButton removeLogo = new JButton(AbstractPublishService.BUNDLE.getString("Remove"));
        removeLogo.addActionListener(e -> setLogo(null));
        JButton ok = new JButton(AbstractPublishService.BUNDLE.getString("Ok"));
        ok.addActionListener(e -> save());
        JButton cancel = new JButton(AbstractPublishService.BUNDLE.getString("Cancel"));
        cancel.addActionListener(e -> dispose());

        add(new JLabel(AbstractPublishService.BUNDLE.getString("ProfileEditor.title")));
        add(title);
        add(new JLabel(AbstractPublishService.BUNDLE.getString("ProfileEditor.description")));
        add(new JScrollPane(description));
        add(new JLabel(AbstractPublishService.BUNDLE.getString("ProfileEditor.models")), "top");
        add(new JScrollPane(models), "h 120lp:200lp");
        add(new JLabel(AbstractPublishService.BUNDLE.getString("ProfileEditor.startModel")));
        add(startModel);
        add(new JLabel(AbstractPublishService.BUNDLE.getString("ProfileEditor.logo")));
        add(logo, "split 3, growx 0");
        add(chooseLogo, "growx 0");
        add(removeLogo, "growx 0");
        // skip leaves the label column empty, and the ok and cancel tags let MigLayout order the
        // buttons per platform.
        add(ok, "skip, split 2, right, growx 0, tag ok");
        add(cancel, "growx 0, tag cancel");
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
        // Set when validation pointed at the profile's content, so the user lands on the model
        // list.
        if (showContent) {
            models.requestFocusInWindow();
        }
    }

    /** Shows the editor; true when the user saved the changes into the profile. */
    boolean edit() {
        // The dialog is application-modal, so setVisible blocks until save or cancel disposes it.
        setVisible(true);
        return saved;
    }

    private void setLogo(byte[] png) {
        logoData = png;
        try {
            // Bytes that ImageIO cannot decode give a null image: the label shows "-" while
            // logoData still keeps the bytes.
            Image image = png == null ? null : ImageIO.read(new java.io.ByteArrayInputStream(png));
            // Width -1 keeps the aspect ratio at a height of 32 pixels.
            logo.setIcon(image == null ? null : new ImageIcon(image.getScaledInstance(-1, 32, Image.SCALE_SMOOTH)));
            logo.setText(image == null ? "-" : null);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Unreadable logo", ex);
        }
    }

    private void chooseLogo() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("PNG, JPEG, GIF", "png", "jpg", "jpeg", "gif"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            try {
                // Any readable format is re-encoded as PNG. ImageIO.read returns null for an
                // unsupported file, png then throws IllegalArgumentException, and the current logo
                // stays.
                setLogo(AbstractPublishService.png(ImageIO.read(file)));
            } catch (IOException | IllegalArgumentException ex) {
                LOG.log(Level.WARNING, "Not an image: " + file, ex);
            }
        }
    }

    private void save() {
        // An empty selection stores an empty array, which models() treats as all models.
        ArrayNode ids = settings.putArray("models");
        models.getSelectedValuesList().forEach(model -> ids.add(model.getID()));
        Object start = startModel.getSelectedItem();
        settings.put("startModel", start instanceof MTModelHeader ? ((MTModelHeader) start).getUUID() : null);
        settings.put("logo", logoData);
        try {
            profile.setTitle(title.getText().trim());
            // A blank description is stored as null; otherwise it is trimmed.
            profile.setDescription(description.getText().isBlank() ? null : description.getText().trim());
            // If serialization fails, the dialog stays open and saved stays false, but the
            // settings object already holds the new values.
            profile.setProfileData(AbstractPublishService.JSON.writeValueAsBytes(settings));
            saved = true;
            dispose();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Could not keep the profile's settings", ex);
        }
    }
}
