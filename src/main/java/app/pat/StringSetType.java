package app.pat;

import java.util.Set;

import reflect.TypeReference;

/**
 * Subclassing keeps Set<String> readable at runtime through the generic superclass.
 */
public final class StringSetType extends TypeReference<Set<String>> {
}
