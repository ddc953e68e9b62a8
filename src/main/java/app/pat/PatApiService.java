/*
 * Declares the Retrofit endpoints for token and rule traffic. Each is a suspend-style method that
 * takes a Continuation last and returns Object. Header parameters become request headers under the
 * given names, and the Body argument is serialised by the Gson converter that PatApiFactory
 * installs.
 */
package app.pat;

import com.samsung.android.privateaccesstokens.domain.network.ChallengeList;
import com.samsung.android.privateaccesstokens.domain.network.PatToken;
import com.samsung.android.privateaccesstokens.domain.network.RuleRequest;
import com.samsung.android.privateaccesstokens.domain.network.RuleResponse;

import kotlin.coroutines.Continuation;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface PatApiService {

    /**
     * Wrapping the result in Response lets the caller read the HTTP status and error body, instead
     * of getting an exception on a non-2xx reply.
     */
    @POST(value = "communicator/api/pat/token")
    Object requestPatToken(@Header(value = "x-session-token") String sessionToken,
                           @Header(value = "x-app-package") String pkg,
                           @Body ChallengeList challengeList,
                           Continuation<? super Response<PatToken>> continuation
    );

    /**
     * Streaming leaves the body unbuffered, so the caller must read and close it; a full URL
     * passed here replaces the base URL.
     */
    @Streaming
    @GET
    @Headers({"Content-Type: application/zip"})
    Object downloadRuleArchive(
            @Url String url,
            Continuation<? super ResponseBody> continuation
    );

    @POST(value = "communicator/api/deploy/latest")
    Object fetchLatestRule(
            @Header(value = "x-app-version") String version,
            @Header(value = "x-app-model") String model,
            @Header(value = "x-os-version") String osVersion,
            @Header(value = "x-session-token") String sessionToken,
            @Header(value = "x-app-package") String pkg,
            @Body RuleRequest ruleRequest,
            Continuation<? super RuleResponse> continuation
    );

}
