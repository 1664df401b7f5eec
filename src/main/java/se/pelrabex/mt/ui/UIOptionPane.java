package se.pelrabex.mt.ui;

import javax.swing.JOptionPane;

/** Option pane of the product (JOptionPane's static dialogs). */
public class UIOptionPane extends JOptionPane {
}
