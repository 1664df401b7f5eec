package se.pelrabex.extensions.store;

/**
 * A content language of a repository.
 */
public interface MTLanguage extends MTLanguageHeader {
}
