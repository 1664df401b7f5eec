/*
 * Event for a changed symbol; only the title code has a named constant, so the other codes are
 * passed as plain ints.
 */
package se.pelrabex.extensions.store.event;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import se.pelrabex.extensions.store.MTSymbol;

/**
 * Details of a symbol change: 0 = title, 1 = other content, 3 = label bounds (vertex id -> language id -> Rectangle).
 */
public class SymbolChangeEvent extends EventObject {

    public static final int TITLE = 0;

    private final int eventType;
    private final Map<Long, Map> labelBounds;

    public SymbolChangeEvent(MTSymbol source, int eventType, Map<Long, Map> labelBounds) {
        super(source);
        this.eventType = eventType;
        // Null becomes Collections.emptyMap(), which is immutable, so getLabelBounds never returns
        // null, but callers cannot add to the result.
        this.labelBounds = labelBounds != null ? labelBounds : Collections.emptyMap();
    }

    public int getEventType() {
        return eventType;
    }

    public Map<Long, Map> getLabelBounds() {
        return labelBounds;
    }
}
