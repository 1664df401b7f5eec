/*
 * Moves or resizes vertices to match a lead vertex, reading each vertex's starting bounds from the
 * before() snapshot rather than its current bounds. Labels are shifted with each vertex, and once
 * all vertices are placed rerouteAll updates the edges. Nothing changes until doAlign is called
 * after construction.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Rectangle;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Aligns vertices to the lead vertex (position or size); labels follow.
 */
public class AlignEdit extends GeometryEdit {

    private final MTCompleteVertex lead;
    private final ModelingModel.AlignType type;

    public AlignEdit(DefaultModelingModel modelingModel, MTCompleteVertex lead, Collection<MTCompleteVertex> vertices,
            ModelingModel.AlignType type, Grid grid, MTRemoteChangeHandler errorHandler) {
        // The snapshot covers the given vertices and the edges that attached(vertices) returns.
        super(modelingModel, null, vertices, attached(vertices), errorHandler);
        this.lead = lead;
        this.type = type;
    }

    public void doAlign() {
        // Without a lead vertex the edit makes no change.
        if (lead == null) {
            return;
        }
        Rectangle l = lead.getBounds();
        for (MTCompleteVertex v : before().vertices()) {
            // The lead keeps its bounds because every other vertex is measured against it.
            if (v.equals(lead)) {
                continue;
            }
            Rectangle old = before().bounds(v);
            Rectangle r = new Rectangle(old);
            switch (type) {
                case ALIGN_LEFT:
                    r.x = l.x;
                    break;
                case ALIGN_CENTER:
                    // Example: a lead centre x of 150 and a vertex width of 40 give x = 150 - 20 =
                    // 130.
                    r.x = (int) l.getCenterX() - r.width / 2;
                    break;
                case ALIGN_RIGHT:
                    r.x = l.x + l.width - r.width;
                    break;
                case ALIGN_TOP:
                    r.y = l.y;
                    break;
                case ALIGN_MIDDLE:
                    r.y = (int) l.getCenterY() - r.height / 2;
                    break;
                case ALIGN_BOTTOM:
                    r.y = l.y + l.height - r.height;
                    break;
                case ALIGN_WIDTH:
                    r.width = l.width;
                    break;
                case ALIGN_HEIGHT:
                    r.height = l.height;
                    break;
                case ALIGN_SIZE:
                    r.setSize(l.getSize());
                    break;
            }
            v.setBounds(r);
            // Labels move by the change in horizontal centre and in bottom edge; a vertex whose
            // width grows from 40 to 60 with x unchanged moves its labels right by 10 and not
            // down.
            before().translateLabels(v, (int) (r.getCenterX() - old.getCenterX()),
                    r.y + r.height - old.y - old.height);
        }
        rerouteAll();
    }
}
