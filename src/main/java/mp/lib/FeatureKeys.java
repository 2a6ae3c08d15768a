package mp.lib;

/**
 * The feature switches of this build; callers only reference them.
 */
public final class FeatureKeys {
}
