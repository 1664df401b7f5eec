package se.pelrabex.extensions.store;

/**
 * A queued store write, run in order by {@link MTStore#queueEdits}.
 */
public interface MTEdit {

    void execute() throws MTRemoteChangeException;
}
