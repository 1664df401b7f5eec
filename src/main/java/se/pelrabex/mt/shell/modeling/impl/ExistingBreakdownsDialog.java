/*
 * Shows a modal dialog that lists existing breakdown models, sorted by title, and lets the user
 * open one, create a new one, or cancel. showBreakdowns builds the dialog, centers it on the
 * parent and shows it. Because the dialog is modal, that call blocks until a button or the window
 * close disposes it. The constructor first builds the widgets, then sets localized texts, then
 * replaces the placeholder list model with the headers, selects the first row and makes Open the
 * default button. Open and Create dispose the dialog before they call back, so the callback runs
 * with the dialog already closed.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A dialog displaying existing breakdowns of a symbol or an edge.
 */
public class ExistingBreakdownsDialog extends javax.swing.JDialog {

    /**
     * Loaded once, when the class is initialized, and shared by all instances.
     */
    protected final static ResourceBundle langBundle = Babel
            .getInstance().
            getLanguageBundle();

    /**
     * Chooses between the edge and the symbol info text for the label.
     */
    private final boolean edge;
    private final List<MTModelHeader> models;
    /**
     * Callback that receives the header chosen with Open; create is run by Create new.
     */
    private final Consumer<MTModelHeader> open;
    private final Runnable create;
    /**
     * Raw model holding MTModelHeader objects, not Strings; entries are cast back to MTModelHeader
     * when read.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    /**
     * The caller's set is copied, not changed. The call returns only after the dialog closes.
     */
    public static void showBreakdowns(Frame parent,
            Set<MTModelHeader> models, boolean edge,
            Consumer<MTModelHeader> open,
            Runnable create) {
        ExistingBreakdownsDialog dialog = new ExistingBreakdownsDialog(parent,
                models, edge, open, create);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    private ExistingBreakdownsDialog(Frame parent,
            Set<MTModelHeader> models, boolean edge,
            Consumer<MTModelHeader> open,
            Runnable create) {

        // The second argument makes the dialog modal.
        super(parent, true);
        this.edge = edge;
        this.models = new ArrayList<>(models);
        // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
        this.models.sort(Comparator.comparing(MTNamedObject::getTitle));
        this.open = open;
        this.create = create;
        initComponents();
        initTranslations();
        // Must come after initComponents, which creates the list this model is installed on.
        this.models.forEach(listModel::addElement);
        list.setModel(listModel);
        list.setCellRenderer(new CustomRenderer());
        // With an empty set, JList ignores index 0 because it is out of range, so nothing is
        // selected and Open does nothing.
        list.setSelectedIndex(0);
        // Pressing Enter triggers Open.
        getRootPane().setDefaultButton(openButton);
    }

    /**
     * Overwrites the English default texts set in initComponents. A missing key makes getString
     * throw MissingResourceException.
     */
    private void initTranslations() {
        setTitle(langBundle.getString("ExistingBreakdownsDialog.title"));
        infoLabel.setText(edge ? langBundle.getString(
                "ExistingBreakdownsDialog.edgeInfo")
                : langBundle.getString(
                        "ExistingBreakdownsDialog.symbolInfo"));
        createButton.setText(langBundle.getString(
                "ExistingBreakdownsDialog.createButton"));
        openButton.setText(langBundle.getString(
                "ExistingBreakdownsDialog.openButton"));
        cancelButton.setText(langBundle.getString(
                "ExistingBreakdownsDialog.cancelButton"));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Builds the widgets with English placeholder texts and a sample list model; the
        // constructor replaces both afterwards.
        cancelButton = new javax.swing.JButton();
        openButton = new javax.swing.JButton();
        createButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        list = new javax.swing.JList<>();
        infoLabel = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        openButton.setText("Open");
        openButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openButtonActionPerformed(evt);
            }
        });

        createButton.setText("Create new...");
        createButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createButtonActionPerformed(evt);
            }
        });

        // Placeholder entries only; the constructor installs the real model right after this
        // method returns.
        list.setModel(new javax.swing.AbstractListModel<String>() {
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            public int getSize() {
                return strings.length;
            }

            public String getElementAt(int i) {
                return strings[i];
            }
        });
        jScrollPane1.setViewportView(list);

        infoLabel.setText("Existing breakdowns:");

        // The info label sits above the scrolling list, and the buttons share one row below. The
        // gap after Create stretches from 42 up to any width, pushing Open and Cancel to the right
        // edge.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
                getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(
                                javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(createButton)
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                                42, Short.MAX_VALUE)
                                        .addComponent(openButton)
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cancelButton))
                                .addGroup(layout.createSequentialGroup()
                                                .addComponent(infoLabel)
                                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
                        layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(infoLabel)
                                .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE,
                                        143, Short.MAX_VALUE)
                                .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(cancelButton)
                                        .addComponent(openButton)
                                        .addComponent(createButton))
                                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes of the layout.
        pack();
    }

    /**
     * With no selection the dialog stays open. Otherwise it closes first, then passes the selected
     * header to the open callback.
     */
    private void openButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (list.getSelectedIndex() < 0) {
            return;
        }
        dispose();
        open.accept((MTModelHeader) listModel.get(list.getSelectedIndex()));
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /**
     * Closes the dialog, then lets the caller create a new breakdown.
     */
    private void createButtonActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
        create.run();
    }

    // Variables declaration
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton createButton;
    private javax.swing.JLabel infoLabel;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Declared for Strings, but the constructor gives it the raw model of headers, and the
     * renderer casts each value.
     */
    private javax.swing.JList<String> list;
    private javax.swing.JButton openButton;
    // End of variables declaration

    private static class CustomRenderer extends DefaultListCellRenderer {

        /**
         * The super call applies the selection colors and font and clears the icon; the text and
         * icon are then replaced. If the icon URL is malformed, for example when no handler for
         * the icon protocol is registered, the error is logged and the cell shows no icon.
         */
        @Override
        public Component getListCellRendererComponent(JList<?> list,
                Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index,
                    isSelected, cellHasFocus);
            MTModelHeader model = (MTModelHeader) value;
            setText(getText(model));
            try {
                // The icon path holds the model's type ID: type "flow" gives "icon:model/16/flow".
                setIcon(new HiDpiIcon(new URL(String.format("icon:model/16/%s",
                        model.getTypeID()))));
            } catch (MalformedURLException ex) {
                Logger.getLogger(CustomRenderer.class.getName()).log(
                        Level.SEVERE, null, ex);
            }
            return this;
        }

        /**
         * With a prefix, Swing renders the HTML with the prefix in bold: prefix "A1" and title
         * "Sales" show a bold "A1" followed by "Sales". With a null prefix, the plain title is
         * returned.
         */
        private String getText(MTModelHeader model) {
            model.getTitle();
            if (model.getPrefix() != null) {
                return "<html><b>" + model.getPrefix() + "</b> "
                        + model.getTitle() + "</html>";
            }
            return model.getTitle();
        }

    }

}
