package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Repeats a pattern of symbol variants to fill the gap between two symbols.
 */
public class DefaultModelingPattern {

    /** A pattern element: a variant with its size. */
    public static class VariantDimension {
        final SymbolVariant variant;
        final Dimension size;

        public VariantDimension(SymbolVariant variant, Dimension size) {
            this.variant = variant;
            this.size = size;
        }
    }

    /** A vertex to be: its variant and bounds. */
    public static class SemiVertex {
        private final SymbolVariant variant;
        private final Rectangle bounds;

        SemiVertex(SymbolVariant variant, Rectangle bounds) {
            this.variant = variant;
            this.bounds = bounds;
        }

        public SymbolVariant getVertexVariant() {
            return variant;
        }

        public Rectangle getVertexBounds() {
            return bounds;
        }
    }

    private DefaultModelingPattern() {
    }

    /**
     * Yields as many pattern elements (repeating the pattern) as fit into the
     * space after the start point with at least {@code gap} between them, never
     * ending on one of {@code neverEndOn}; the elements are spread evenly and
     * centred on the start point's cross axis.
     */
    public static Iterator<SemiVertex> lazyPattern(List<VariantDimension> pattern,
            Collection<SymbolVariant> neverEndOn, Point start, double spaceToFill, int gap,
            boolean horizontal) {
        int count = 0;
        double used = gap;
        while (!pattern.isEmpty()) {
            double next = used + length(pattern.get(count % pattern.size()).size, horizontal) + gap;
            if (next > spaceToFill) {
                break;
            }
            used = next;
            count++;
        }
        while (count > 0 && neverEndOn.contains(pattern.get((count - 1) % pattern.size()).variant)) {
            used -= length(pattern.get((count - 1) % pattern.size()).size, horizontal) + gap;
            count--;
        }
        final int total = count;
        final double spacing = total == 0 ? 0 : gap + (spaceToFill - used) / (total + 1);
        return new Iterator<SemiVertex>() {
            private int index;
            private double position = horizontal ? start.x : start.y;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public SemiVertex next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                VariantDimension element = pattern.get(index++ % pattern.size());
                position += spacing;
                Rectangle r;
                if (horizontal) {
                    r = new Rectangle((int) position, start.y - element.size.height / 2,
                            element.size.width, element.size.height);
                } else {
                    r = new Rectangle(start.x - element.size.width / 2, (int) position,
                            element.size.width, element.size.height);
                }
                position += length(element.size, horizontal);
                return new SemiVertex(element.variant, r);
            }
        };
    }

    private static int length(Dimension size, boolean horizontal) {
        return horizontal ? size.width : size.height;
    }
}
