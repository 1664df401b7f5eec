/*
 * Gathers a list plus an optional ordering, element action and text painter, then passes all four
 * to a UIDashboardEditableList constructor in build. Each setter returns the builder itself, so
 * calls chain after listOf.
 */
package se.pelrabex.mt.ui.list;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/** Fluent builder of {@link UIDashboardEditableList}. */
public class UIDashboardEditableListBuilder<T> {

    /**
     * The builder keeps the caller's list reference and hands that same reference to build.
     */
    private final List<T> elements;
    /**
     * Stays null unless setComparator is called, and build then passes null on.
     */
    private Comparator<? super T> comparator;
    /**
     * Defaults to an action that does nothing, so build works when no action was set.
     */
    private Consumer<? super T> onAction = e -> {
    };
    /**
     * Defaults to String.valueOf, which also gives text for null elements.
     */
    private Function<? super T, String> painter = String::valueOf;

    private UIDashboardEditableListBuilder(List<T> elements) {
        this.elements = elements;
    }

    public static <T> UIDashboardEditableListBuilder<T> listOf(List<T> elements) {
        return new UIDashboardEditableListBuilder<>(elements);
    }

    public UIDashboardEditableListBuilder<T> setComparator(Comparator<? super T> comparator) {
        this.comparator = comparator;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setOnActionFunction(Consumer<? super T> onAction) {
        this.onAction = onAction;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setElementPainter(Function<? super T, String> painter) {
        this.painter = painter;
        return this;
    }

    public UIDashboardEditableList<T> build() {
        return new UIDashboardEditableList<>(elements, comparator, onAction, painter);
    }
}
