/*
 * Event whose source is the changed model header and whose type is an int compared against the
 * constants below.
 */
package se.pelrabex.extensions.store.event;

import java.util.EventObject;
import se.pelrabex.extensions.store.MTModelHeader;

/**
 * Details of a model change.
 */
public class ModelChangeEvent extends EventObject {

    public static final int CONTENT = 1;
    public static final int TITLE = 3;
    public static final int LAYER = 4;

    /**
     * Stored as given; the constructor accepts any int without a range check.
     */
    private final int eventType;

    public ModelChangeEvent(MTModelHeader source, int eventType) {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
