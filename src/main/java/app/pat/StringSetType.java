/*
 * Subclasses TypeToken to capture Set<String> for Gson deserialisation.
 */
package app.pat;

import java.util.Set;

import com.google.gson.reflect.TypeToken;

public final class StringSetType extends TypeToken<Set<String>> {
}
