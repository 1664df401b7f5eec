package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

/**
 * Lightweight repository header (server template or listing entry).
 */
public interface MTRepositoryHeader {

    long getID();

    String getTitle();

    List<MTWorkspaceHeader> findWorkspaceHeaders();

    Collection<MTLanguageHeader> findLanguageHeaders();

    MTRepository expand() throws Exception;
}
