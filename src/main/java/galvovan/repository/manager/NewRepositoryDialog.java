/*
 * Collects a repository name and one of three creation sources, picked by mutually exclusive radio
 * buttons: a configuration chosen by UUID, an export file, or a server template with a subset of
 * its languages and a default language. Callers fill the choices through the setAvaliable methods,
 * show the dialog, then read isOK and the getters. Ok and Cancel only hide the dialog, so the same
 * instance keeps its input for the next showing. Selecting a template fills the language list and
 * selects all of it, and that selection in turn rebuilds the default-language box.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRepositoryHeader;

/**
 * Asks for the name and the configuration of a new repository: a
 * configuration (standard, extended or custom), an export file, or a server
 * template with its languages.
 * Keeps its input when shown again after an error.
 */
public class NewRepositoryDialog extends JDialog {

    // the configurations every repository source knows (see loadConfigurationContent)
    private static final String STANDARD_UUID = "f486baf0-c231-11de-8a39-0800200c9a66";
    /**
     * Both are placed ahead of the sorted custom configurations by
     * setAvaliableCustomConfigurations.
     */
    private static final String EXTENDED_UUID = "f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d";

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JTextField tfName = new JTextField(30);
    private final JRadioButton rbConfiguration;
    private final JRadioButton rbExportFile;
    private final JRadioButton rbTemplate;
    /**
     * Items are UUID-to-display-name entries; the renderer shows the name, and
     * getConfigurationUUID returns the key.
     */
    private final JComboBox<Map.Entry<String, String>> cbConfiguration = new JComboBox<>();
    private final JComboBox<MTRepositoryHeader> cbTemplate = new JComboBox<>();
    private final DefaultListModel<MTLanguageHeader> languagesModel = new DefaultListModel<>();
    private final JList<MTLanguageHeader> lstLanguages = new JList<>(languagesModel);
    private final JComboBox<MTLanguageHeader> cbDefaultLanguage = new JComboBox<>();
    private final JCheckBox chkTemplate;
    /**
     * Starts empty rather than null so templateChanged can look up a selection before any
     * templates are supplied.
     */
    private Map<MTRepositoryHeader, Collection<MTLanguageHeader>> templates = Collections.emptyMap();
    /**
     * Set only by the Ok action and cleared on every showing.
     */
    private boolean ok;

    /**
     * templatesEnabled decides whether the template controls are laid out at all, and
     * canCreateTemplate decides whether the create-as-template box is; rbTemplate stays in the
     * button group either way.
     */
    public NewRepositoryDialog(JFrame parent, boolean modal, boolean templatesEnabled, boolean canCreateTemplate) {
        super(parent, modal);
        setTitle(langBundle.getString("NewRepositoryDialog.title"));
        setLayout(new MigLayout("insets 15, wrap 2", "[][grow,fill]"));

        rbConfiguration = new JRadioButton(langBundle.getString("NewRepositoryDialog.configuration"), true);
        rbExportFile = new JRadioButton(langBundle.getString("NewRepositoryDialog.exportFile"));
        rbTemplate = new JRadioButton(langBundle.getString("NewRepositoryDialog.template"));
        ButtonGroup group = new ButtonGroup();
        group.add(rbConfiguration);
        group.add(rbExportFile);
        group.add(rbTemplate);
        chkTemplate = new JCheckBox(langBundle.getString("NewRepositoryDialog.createAsTemplate"));

        cbConfiguration.setRenderer(renderer(value -> String.valueOf(((Map.Entry<?, ?>) value).getValue())));
        cbTemplate.setRenderer(renderer(value -> ((MTRepositoryHeader) value).getTitle()));
        cbDefaultLanguage.setRenderer(renderer(NewRepositoryDialog::languageName));
        lstLanguages.setCellRenderer(renderer(NewRepositoryDialog::languageName));
        lstLanguages.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        lstLanguages.setVisibleRowCount(5);
        cbTemplate.addActionListener(e -> templateChanged());
        // Skips the intermediate events of a drag selection, so the default-language box is
        // rebuilt once per finished change.
        lstLanguages.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                languagesChanged();
            }
        });

        add(new JLabel(langBundle.getString("Name")));
        add(tfName);
        add(rbConfiguration, "span 2, gaptop 10");
        add(cbConfiguration, "skip, gapleft 20");
        add(rbExportFile, "span 2");
        if (templatesEnabled) {
            add(rbTemplate, "span 2");
            add(cbTemplate, "skip, gapleft 20");
            add(new JLabel(langBundle.getString("NewRepositoryDialog.languages")), "skip, split 2, gapleft 20");
            add(new JScrollPane(lstLanguages), "growx");
            add(new JLabel(langBundle.getString("NewRepositoryDialog.defaultLanguage")), "skip, split 2, gapleft 20");
            add(cbDefaultLanguage, "growx");
        }
        if (canCreateTemplate) {
            add(chkTemplate, "span 2, gaptop 10");
        }

        JButton btnOk = new JButton(new AbstractAction(langBundle.getString("Ok")) {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // A name that is empty after trimming keeps the dialog open with a message, and ok
                // stays false.
                if (getRepositoryName().isEmpty()) {
                    JOptionPane.showMessageDialog(NewRepositoryDialog.this, langBundle.getString("UIInputDialog.nameRequired"),
                            langBundle.getString("galvovan.repository.viewer.couldNotCreateRepository"), JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                ok = true;
                // Hides instead of disposing, so the typed values stay available to the getters
                // and to the next showing.
                setVisible(false);
            }
        });
        JButton btnCancel = new JButton(new AbstractAction(langBundle.getString("Cancel")) {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                ok = false;
                setVisible(false);
            }
        });
        add(btnOk, "span 2, split 2, tag ok, gaptop 15");
        add(btnCancel, "tag cancel");
        // Enter anywhere in the dialog triggers Ok.
        getRootPane().setDefaultButton(btnOk);

        rbConfiguration.addItemListener(e -> updateEnabled());
        rbExportFile.addItemListener(e -> updateEnabled());
        rbTemplate.addItemListener(e -> updateEnabled());
        // Runs once here so the enabled state matches the initial configuration selection before
        // any item event fires.
        updateEnabled();
        pack();
    }

    @Override
    public void setVisible(boolean visible) {
        // Clears the result on each showing so an Ok from an earlier showing is not reported
        // again.
        if (visible) {
            ok = false;
        }
        super.setVisible(visible);
    }

    /** The custom configurations (UUID to name) offered after the standard and the extended one. */
    public void setAvaliableCustomConfigurations(Map<String, String> configurations) {
        // Custom entries are sorted by display name, then standard and extended are inserted at
        // the top; for example {u1=Beta, u2=Alpha} yields Standard, Extended, Alpha, Beta.
        List<Map.Entry<String, String>> entries = new ArrayList<>(configurations.entrySet());
        entries.sort(Map.Entry.comparingByValue());
        entries.add(0, Map.entry(STANDARD_UUID, langBundle.getString("NewRepositoryDialog.standard")));
        entries.add(1, Map.entry(EXTENDED_UUID, langBundle.getString("NewRepositoryDialog.extended")));
        // Replaces any earlier list, so repeated calls do not pile up entries.
        cbConfiguration.removeAllItems();
        entries.forEach(cbConfiguration::addItem);
    }

    /**
     * Template order in the combo box follows the map's key iteration order.
     */
    public void setAvaliableTemplates(Map<MTRepositoryHeader, Collection<MTLanguageHeader>> templates) {
        this.templates = templates;
        cbTemplate.removeAllItems();
        templates.keySet().forEach(cbTemplate::addItem);
        // With no templates, the template option cannot be chosen.
        rbTemplate.setEnabled(!templates.isEmpty());
        templateChanged();
    }

    public boolean isOK() {
        return ok;
    }

    public String getRepositoryName() {
        return tfName.getText().trim();
    }

    @SuppressWarnings("unchecked")
    public String getConfigurationUUID() {
        Object selected = cbConfiguration.getSelectedItem();
        // Returns null unless the configuration option is selected and an entry exists.
        return rbConfiguration.isSelected() && selected != null ? ((Map.Entry<String, String>) selected).getKey() : null;
    }

    public boolean isCreateFromExportFile() {
        return rbExportFile.isSelected();
    }

    public boolean isTemplate() {
        return chkTemplate.isSelected();
    }

    public boolean isCreateFromTemplate() {
        // True only when a template is actually selected, so an empty template box counts as not
        // creating from a template.
        return rbTemplate.isSelected() && cbTemplate.getSelectedItem() != null;
    }

    public long getTemplateId() {
        MTRepositoryHeader template = (MTRepositoryHeader) cbTemplate.getSelectedItem();
        // -1 stands for no template selected, as it does in getDefaultLanguageId.
        return template == null ? -1 : template.getID();
    }

    public long getDefaultLanguageId() {
        MTLanguageHeader language = (MTLanguageHeader) cbDefaultLanguage.getSelectedItem();
        return language == null ? -1 : language.getID();
    }

    public Collection<Long> getTemplateLanguagesIds() {
        List<Long> ids = new ArrayList<>();
        // Ids of the languages currently selected in the list, in list order.
        lstLanguages.getSelectedValuesList().forEach(l -> ids.add(l.getID()));
        return ids;
    }

    private void templateChanged() {
        // Clearing first means switching templates never mixes the languages of two templates.
        languagesModel.clear();
        MTRepositoryHeader template = (MTRepositoryHeader) cbTemplate.getSelectedItem();
        if (template != null && templates.get(template) != null) {
            templates.get(template).forEach(languagesModel::addElement);
            // Selects every language of the template by default.
            lstLanguages.setSelectionInterval(0, languagesModel.size() - 1);
        }
        // Called directly so the default-language box is rebuilt even when the list selection
        // produces no event, for instance when moving between templates that have no languages.
        languagesChanged();
    }

    private void languagesChanged() {
        // The previous default is restored only if it is still among the selected languages.
        // setSelectedItem on a non-editable combo box ignores items not in its list, so otherwise
        // the first selected language, which addItem selects on its own, stays the default. With
        // English and German selected and German as default, deselecting German makes English the
        // default.
        Object selected = cbDefaultLanguage.getSelectedItem();
        cbDefaultLanguage.removeAllItems();
        lstLanguages.getSelectedValuesList().forEach(cbDefaultLanguage::addItem);
        if (selected != null) {
            cbDefaultLanguage.setSelectedItem(selected);
        }
    }

    private void updateEnabled() {
        // Only the controls of the selected option are enabled; the export-file option has none.
        cbConfiguration.setEnabled(rbConfiguration.isSelected());
        cbTemplate.setEnabled(rbTemplate.isSelected());
        lstLanguages.setEnabled(rbTemplate.isSelected());
        cbDefaultLanguage.setEnabled(rbTemplate.isSelected());
    }

    private static String languageName(Object language) {
        // Values that are not named objects fall back to their string form.
        return language instanceof MTNamedObject ? ((MTNamedObject) language).getTitle() : String.valueOf(language);
    }

    /**
     * Maps a cell value to its display text for the renderers below.
     */
    private interface Text {

        String of(Object value);
    }

    private static DefaultListCellRenderer renderer(Text text) {
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                // A null value, such as an empty combo box's selection, keeps the default
                // renderer's text.
                if (value != null) {
                    setText(text.of(value));
                }
                return this;
            }
        };
    }
}
