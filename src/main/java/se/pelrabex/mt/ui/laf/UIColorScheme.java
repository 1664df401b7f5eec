/*
 * Fixed product colours as shared constants. UIPopup reads the background and border colours, and
 * UIBarsLoadIcon reads the main colour.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/** Product colour palette. */
public final class UIColorScheme {

    /**
     * Fill colour of the UIBarsLoadIcon bars.
     */
    public static final Color PELRABEX_MAIN_COLOR = new Color(0x1F6FB2);
    public static final Color MAIN_COLOR_MEDIUM = new Color(0x3C8DD0);
    /**
     * Default background of UIPopup.
     */
    public static final Color PELRABEX_BACKGROUND = new Color(0xF7F7F7);
    public static final Color PELRABEX_TAB_BACKGROUND = new Color(0xE9ECEF);
    public static final Color PELRABEX_SELECTION = new Color(0xDCEBF8);
    public static final Color PELRABEX_ITEM_HOVER = new Color(0xEAF3FB);
    public static final Color PELRABEX_TEXT_COLOR = new Color(0x333333);
    /**
     * Outline colour of the UIPopup body and arrow.
     */
    public static final Color PELRABEX_BORDER_COLOR = new Color(0xC8CDD2);
    public static final Color PELRABEX_GRAY_LIGHT = new Color(0xB4B9BE);
    public static final Color PELRABEX_GRAY_MEDIUM = new Color(0x8C9196);
    public static final Color PELRABEX_GRAY_DARK = new Color(0x50555A);
    /**
     * Same RGB value as MAIN_COLOR_MEDIUM.
     */
    public static final Color TABLE_SELECTION_BACKGROUND = new Color(0x3C8DD0);
    public static final Color TABLE_SELECTION_FOREGROUND = Color.WHITE;
    /**
     * The dashboard colours come in BORDER/HEADER pairs, one pair per colour name.
     */
    public static final Color DASHBOARD_ORANGE_BORDER = new Color(0xD9822B);
    public static final Color DASHBOARD_ORANGE_HEADER = new Color(0xF0A04B);
    public static final Color DASHBOARD_TURQUOISE_BORDER = new Color(0x2A9D8F);
    public static final Color DASHBOARD_TURQUOISE_HEADER = new Color(0x48C1B2);
    public static final Color DASHBOARD_DARK_TURQUOISE_BORDER = new Color(0x1D6F66);
    public static final Color DASHBOARD_DARK_TURQUOISE_HEADER = new Color(0x2E8C80);

    /**
     * Only the constants are used; the class is not meant to be instantiated.
     */
    private UIColorScheme() {
    }
}
