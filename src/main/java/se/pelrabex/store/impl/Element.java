package se.pelrabex.store.impl;

import java.awt.Color;
import java.awt.Font;
import java.sql.ResultSet;
import java.sql.SQLException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.event.ModelChangeEvent;

/**
 * What vertices and edges share: a row of a model (its SELECT starts with ID, UUID, PROPS) whose
 * formatting is kept as properties text in PROPS.
 */
abstract class Element {

    private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

    final ModelImpl model;
    final long id;
    private final String uuid;
    final Props props;

    Element(ModelImpl model, ResultSet rs) throws SQLException {
        this.model = model;
        id = rs.getLong(1);
        uuid = rs.getString(2);
        props = new Props(rs.getString(3));
    }

    public long getID() {
        return id;
    }

    public String getUUID() {
        return uuid;
    }

    public ModelImpl getModel() {
        return model;
    }

    public Color getLabelColor() {
        return props.color("labelColor", Color.BLACK);
    }

    public void setLabelColor(Color color) {
        props.setColor("labelColor", color);
    }

    public Font getLabelFont() {
        return props.font("labelFont", LABEL_FONT);
    }

    public void setLabelFont(Font font) {
        props.setFont("labelFont", font);
    }

    public abstract void save();

    /** Writes the given columns ("A=?, B=?") and PROPS of this row of the table, and tells the model's listeners. */
    synchronized void save(String table, String columns, Object... values) {
        Object[] args = new Object[values.length + 2];
        System.arraycopy(values, 0, args, 0, values.length);
        args[values.length] = props.text();
        args[values.length + 1] = id;
        model.store.db().update("UPDATE " + table + " SET " + columns + ", PROPS=? WHERE ID=?", args);
        model.changed(ModelChangeEvent.CONTENT);
    }

    public void queueSave(MTRemoteChangeHandler handler) {
        model.store.queue(this::save, handler);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Element) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
