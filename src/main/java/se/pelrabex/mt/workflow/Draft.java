package se.pelrabex.mt.workflow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Optional;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * A submitted draft model, shown in one language.
 */
public class Draft {

    private final MTCompleteModel model;
    private final MTLanguage language;
    private BufferedImage image;

    public Draft(MTCompleteModel model, MTLanguage language) {
        this.model = model;
        this.language = language;
    }

    MTCompleteModel getModel() {
        return model;
    }

    MTLanguage getLanguage() {
        return language;
    }

    public long getId() {
        return model.getID();
    }

    public String getTitle() {
        return model.getTitle();
    }

    public String getModelType() {
        return model.getTypeID();
    }

    /** The submitting user is not known to the client store. */
    public MTUserHeader getUser() {
        return null;
    }

    public Optional<WorkflowLogEntry> getLogEntry() {
        return Optional.empty();
    }

    /**
     * A plain picture of the draft: each symbol's box with its label.
     */
    public BufferedImage getImage() {
        if (image == null) {
            Rectangle area = new Rectangle(0, 0, 400, 300);
            for (MTCompleteVertex vertex : model.getVertices()) {
                area.add(vertex.getBounds());
            }
            image = new BufferedImage(area.width + 20, area.height + 20, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            for (MTCompleteVertex vertex : model.getVertices()) {
                Rectangle b = vertex.getBounds();
                g.setColor(vertex.getBorderColor() == null ? Color.DARK_GRAY : vertex.getBorderColor());
                g.drawRect(b.x, b.y, b.width, b.height);
                String title = vertex.getSymbol() == null ? null : vertex.getSymbol().getRawTitle(language);
                if (title != null) {
                    g.drawString(title, b.x + 4, b.y + b.height / 2);
                }
            }
            g.dispose();
        }
        return image;
    }
}
