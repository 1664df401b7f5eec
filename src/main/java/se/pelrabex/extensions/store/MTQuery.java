package se.pelrabex.extensions.store;

import java.util.List;

/**
 * Store query builder: {@code models().select(ids).execute().getHeaderIterator(MTModelHeader.class)}.
 */
public interface MTQuery {

    ModelQuery models() throws Exception;

    interface ModelQuery {

        /** Restricts the query to the models with these ids. */
        ModelQuery select(List<Long> ids) throws Exception;

        Result execute() throws Exception;
    }

    interface Result {

        <T> MTIterator<T> getHeaderIterator(Class<T> type) throws Exception;
    }
}
