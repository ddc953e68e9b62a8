/*
 * Builds the PatApiService proxy through Retrofit whenever INSTANCE is invoked, for example by a
 * lazy holder. Each invoke reads the base URL again and creates a new Retrofit. That Retrofit uses
 * PatRuleHelper's static OkHttp client and converts request and response bodies with Gson.
 */
package app.pat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class PatApiFactory extends Lambda implements Function0 {

   public static final PatApiFactory INSTANCE = new PatApiFactory(0);

   public PatApiFactory(int arity) {
      super(arity);
   }

   /**
    * The server's base URL: the "pat.server.url" setting, or the given URL by default.
    */
   public static String baseUrl() {
      return System.getProperty("pat.server.url", "https://pat-api.example");
   }

   @Override
   public final Object invoke() {

      return new Retrofit.Builder().baseUrl(baseUrl())
              .client(PatRuleHelper.httpClient)
              .addConverterFactory(GsonConverterFactory.create())
              .build()
              .create(PatApiService.class);
   }


}
