package galvovan;

/**
 * User preferences that an application profile can preset or lock. The names are used as
 * property keys and as property-change names.
 */
public enum ApplicationPreference {
    LocalRepository,
    LocalRepositoryPath
}
