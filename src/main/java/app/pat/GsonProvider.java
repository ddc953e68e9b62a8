/*
 * Supplies Gson instances as a Kotlin zero-argument function, so they can feed lazy initialisers
 * such as the one in PatPreferenceStore. The three constants differ only in kind, and invoke
 * builds a new default Gson for every kind, unknown ones included.
 */
package app.pat;

import com.google.gson.Gson;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class GsonProvider extends Lambda implements Function0 {
   public static final GsonProvider PREFERENCE_GSON = new GsonProvider(0, 0);
   public static final GsonProvider SECONDARY_GSON = new GsonProvider(0, 1);
   public static final GsonProvider TERTIARY_GSON = new GsonProvider(0, 2);
   public final int kind;

   public GsonProvider(int arity, int kind) {
      super(arity);
      this.kind = kind;
   }

   @Override
   public final Object invoke() {
      switch (kind) {
         case 0:
         default:
            return new Gson();
         case 1:
            return new Gson();
         case 2:
            return new Gson();
      }
   }
}
