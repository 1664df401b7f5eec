/*
 * Swing status line with a language combo box and a label showing the store's current repository,
 * workspace and user. Its contents are reloaded from the store each time the panel becomes shown.
 * Picking a language in the box writes it back to the store as the current language.
 */
package galvovan.gui;

import galvovan.language.Babel;

import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Status line of the modelling window: the content language switch, the current repository, workspace and user.
 */
public class StatusBar extends JPanel {

    private final JLabel context = new JLabel(" ");
    private final JComboBox<String> languageBox = new JComboBox<>();
    /**
     * Kept in the same order as the combo box entries, so a selected index picks the matching
     * language here.
     */
    private final List<MTLanguage> languages = new ArrayList<>();

    public StatusBar() {
        super(new MigLayout("insets 2 8 2 8, fillx", "[][][grow,right]"));
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, getBackground().darker()));
        add(new JLabel(Babel.getInstance().getLanguageBundle().getString("StatusBar.language")));
        add(languageBox);
        add(context);
        // Selection changes made by refresh also reach this listener. The equality check keeps
        // them from writing the unchanged language back, and index -1 (nothing selected) is
        // ignored.
        languageBox.addActionListener(e -> {
            MTStore store = ExtensionFramework.getStore();
            int index = languageBox.getSelectedIndex();
            if (index >= 0 && !languages.get(index).equals(store.getCurrentLanguage())) {
                store.setCurrentLanguage(languages.get(index));
            }
        });
        addHierarchyListener(e -> {
            // Reacts only when the showing state changes to shown, so the bar reflects the store
            // as of the last time it became visible.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                refresh();
            }
        });
    }

    private void refresh() {
        MTStore store = ExtensionFramework.getStore();
        languages.clear();
        languages.addAll(store.getCurrentLanguages());
        languageBox.setModel(new DefaultComboBoxModel<>(languages.stream().map(MTLanguage::getTitle).toArray(String[]::new)));
        // indexOf gives -1 when the current language is not among the listed ones, which leaves
        // the box with no selection.
        languageBox.setSelectedIndex(languages.indexOf(store.getCurrentLanguage()));
        StringBuilder text = new StringBuilder();
        MTRepository repository = store.getCurrentRepository();
        if (repository != null) {
            text.append(repository.getTitle());
        }
        MTWorkspace workspace = store.getCurrentWorkspace();
        if (workspace != null) {
            text.append(" / ").append(workspace.getTitle());
        }
        MTUser user = store.getCurrentUser();
        if (user != null) {
            text.append("   ").append(user.getUserName());
        }
        // Example: repository R, workspace W and user U give "R / W   U". With none of them set,
        // the label keeps a single space rather than empty text.
        context.setText(text.length() == 0 ? " " : text.toString());
    }
}
