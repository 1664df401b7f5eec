/*
 * Answers model queries by filtering the model headers of the store's current workspace,
 * optionally to a chosen list of IDs. select only records the IDs. execute reads the workspace at
 * that moment and returns a result whose iterators walk that snapshot.
 */
package se.pelrabex.store.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTQuery;

/**
 * Model query of the current workspace.
 */
final class QueryImpl implements MTQuery.ModelQuery {

    private final Store store;
    /**
     * Null means no selection was made, and execute then returns every header of the workspace.
     */
    private List<Long> ids;

    QueryImpl(Store store) {
        this.store = store;
    }

    @Override
    public MTQuery.ModelQuery select(List<Long> ids) {
        this.ids = ids;
        return this;
    }

    @Override
    public MTQuery.Result execute() {
        List<MTModelHeader> result = new ArrayList<>();
        for (MTModelHeader header : store.getCurrentWorkspace().findModelHeaders()) {
            if (ids == null || ids.contains(header.getID())) {
                result.add(header);
            }
        }
        // Each getHeaderIterator call starts a fresh iterator over the same snapshot; next casts
        // each header to the requested type and throws ClassCastException for a header not of that
        // type.
        return new MTQuery.Result() {
            @Override
            public <T> MTIterator<T> getHeaderIterator(Class<T> type) {
                Iterator<MTModelHeader> it = result.iterator();
                return new MTIterator<T>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public T next() {
                        return type.cast(it.next());
                    }
                };
            }
        };
    }
}
