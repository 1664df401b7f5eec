/*
 * Copies a model into a standalone snapshot. Each vertex becomes a Part with its variant, its
 * symbol's title in the given language and its bounds. Each edge becomes a Link holding the list
 * indexes of its two ends. The constructor also reads the draft's server row for the submitter and
 * message, and getImage draws the parts and links once, then caches the picture.
 */
package se.pelrabex.mt.workflow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ValueMap;

/**
 * A submitted draft: a model of the server's lite repository, taken in one language while that repository is open,
 * with its submitter and the submitter's message.
 */
public class Draft {

    /**
     * A vertex reduced to what the picture and the import use: variant, a title already resolved
     * in one language, and bounds.
     */
    record Part(SymbolVariant variant, String title, Rectangle bounds) {
    }

    /** An edge between the parts of these indexes. */
    record Link(EdgeType type, int from, int to) {
    }

    private final long id;
    private final String title;
    private final String modelType;
    private final List<Part> parts = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private final MTUserHeader user;
    private final WorkflowLogEntry logEntry;
    private BufferedImage image;

    public Draft(MTCompleteModel model, MTLanguage language) {
        id = model.getID();
        title = model.getTitle();
        modelType = model.getTypeID();
        // The copy fixes one vertex order, used both for the parts and for the edge indexes below;
        // an edge end that is not among the vertices gets index -1.
        List<MTCompleteVertex> vertices = new ArrayList<>(model.getVertices());
        for (MTCompleteVertex v : vertices) {
            parts.add(new Part(v.getVariant(), v.getSymbol().getRawTitle(language), v.getBounds()));
        }
        for (MTCompleteEdge e : model.getEdges()) {
            links.add(new Link(e.getType(), vertices.indexOf(e.getFrom()), vertices.indexOf(e.getTo())));
        }
        MTStore store = ExtensionFramework.getStore();
        // findDraft is called with null and the draft's id; with no row, the submitter is null and
        // the message empty.
        ValueMap row = store.service(RepositoryService.class).findDraft(null, id);
        String submitter = row == null ? null : row.getString("user");
        // Users are matched by user name; no match, or a null submitter, leaves user null.
        user = store.getServer().findUsers(true).stream().filter(u -> u.getUserName().equals(submitter)).findFirst().orElse(null);
        String message = row == null ? "" : row.getString("message");
        // An empty message gives no log entry, which getLogEntry reports as an empty Optional.
        logEntry = message.isEmpty() ? null : new WorkflowLogEntry(user, message);
    }

    List<Part> getParts() {
        return parts;
    }

    List<Link> getLinks() {
        return links;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getModelType() {
        return modelType;
    }

    /** The submitting user, if a user of the server. */
    public MTUserHeader getUser() {
        return user;
    }

    public Optional<WorkflowLogEntry> getLogEntry() {
        return Optional.ofNullable(logEntry);
    }

    /** A plain picture of the draft: its edges as lines and each symbol's box with its title. */
    public BufferedImage getImage() {
        if (image == null) {
            // The area starts at 400×300 and grows to enclose every part, and the image adds 20
            // pixels to each side length; a part at (500,100) sized 80×40 gives a 580×300 area and
            // a 600×320 image.
            Rectangle area = new Rectangle(0, 0, 400, 300);
            parts.forEach(p -> area.add(p.bounds()));
            image = new BufferedImage(area.width + 20, area.height + 20, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Color.DARK_GRAY);
            // Lines go first, so the white boxes drawn next cover the line ends inside them.
            for (Link link : links) {
                Rectangle a = parts.get(link.from()).bounds();
                Rectangle b = parts.get(link.to()).bounds();
                g.drawLine((int) a.getCenterX(), (int) a.getCenterY(), (int) b.getCenterX(), (int) b.getCenterY());
            }
            for (Part part : parts) {
                Rectangle b = part.bounds();
                g.setColor(Color.WHITE);
                g.fillRect(b.x, b.y, b.width, b.height);
                g.setColor(Color.DARK_GRAY);
                g.drawRect(b.x, b.y, b.width, b.height);
                // The title's baseline is at the box's vertical middle, 4 pixels in from its left
                // edge.
                g.drawString(part.title(), b.x + 4, b.y + b.height / 2);
            }
            g.dispose();
        }
        return image;
    }
}
