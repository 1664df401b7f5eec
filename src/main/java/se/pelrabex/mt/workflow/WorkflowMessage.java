/*
 * Shows a log entry's comment in a label over a rounded bubble, prefixed by the user's full name
 * and a colon when the entry has a user.
 */
package se.pelrabex.mt.workflow;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Speech bubble showing a workflow log comment.
 */
public class WorkflowMessage extends JLabel {

    private static final Color BUBBLE = new Color(255, 248, 220);

    public WorkflowMessage(WorkflowLogEntry entry) {
        super(entry.getUser() == null ? entry.getComment() : entry.getUser().getFullName() + ": " + entry.getComment());
        setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The bubble is drawn on a copy of the graphics that is disposed afterwards, so
        // antialiasing does not carry over into the label's own text painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(BUBBLE);
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
        g2.setColor(Color.GRAY);
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
        g2.dispose();
        super.paintComponent(g);
    }
}
