package se.pelrabex.mt.gui;

import galvovan.ApplicationProperties;

/**
 * The snap grid of the modelling canvas: on/off and spacing, kept in the
 * application properties ("grid.on", "grid.size").
 */
public class Grid {

    private static final Grid INSTANCE = new Grid();

    private Grid() {
    }

    public static Grid instance() {
        return INSTANCE;
    }

    public boolean isOn() {
        return ApplicationProperties.getBoolean("grid.on", false);
    }

    public void setOn(boolean on) {
        ApplicationProperties.setProperty("grid.on", Boolean.toString(on));
    }

    public int getSize() {
        return Math.max(2, ApplicationProperties.getInt("grid.size", 10));
    }

    /** The grid line nearest to the coordinate. */
    public int snap(int value) {
        int size = getSize();
        return Math.round((float) value / size) * size;
    }
}
