/*
 * Gson-mapped token whose five string fields each hold standard Base64 text. toBase64Url decodes
 * all five, joins the bytes in a fixed order and encodes the result as one URL-safe Base64 string.
 */
package com.samsung.android.privateaccesstokens.domain.network;

import java.nio.ByteBuffer;
import java.util.Base64;

import com.google.gson.annotations.SerializedName;

public final class PatToken {

    @SerializedName("authenticator")
    private String authenticator;

    @SerializedName("challenge_digest")
    private String challengeDigest;

    @SerializedName("nonce")
    private String nonce;

    @SerializedName("token_key_id")
    private String tokenKeyId;

    @SerializedName("token_type")
    private String tokenType;

    public final String getAuthenticator() {
        return authenticator;
    }

    public final String getChallengeDigest() {
        return challengeDigest;
    }

    public final String getNonce() {
        return nonce;
    }

    public final String getTokenKeyId() {
        return tokenKeyId;
    }

    public final String getTokenType() {
        return tokenType;
    }

    public final void setAuthenticator(String str) {
        authenticator = str;
    }

    public final void setChallengeDigest(String str) {
        challengeDigest = str;
    }

    public final void setNonce(String str) {
        nonce = str;
    }

    public final void setTokenKeyId(String str) {
        tokenKeyId = str;
    }

    public final void setTokenType(String str) {
        tokenType = str;
    }

    public final String toBase64Url() {
        // This is the standard-alphabet decoder, not the URL one. If a field is null or is not
        // valid standard Base64, it throws before any buffer is built.
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] bytesTokenType = decoder.decode(tokenType);
        byte[] bytesNonce = decoder.decode(nonce);
        byte[] bytesChallengeDigest = decoder.decode(challengeDigest);
        byte[] bytesTokenKeyId = decoder.decode(tokenKeyId);
        byte[] bytesAuthenticator = decoder.decode(authenticator);

        // The buffer is sized to the exact sum of the decoded lengths, so the five puts fill it
        // completely and array() holds only token bytes; for example, decoded lengths 2, 4, 3, 1
        // and 5 give a 15-byte buffer.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[(bytesTokenType.length + bytesNonce.length
                + bytesChallengeDigest.length + bytesTokenKeyId.length
                + bytesAuthenticator.length)]);
        // The put order sets the byte layout: token type, nonce, challenge digest, token key id,
        // then authenticator. Reordering these changes the token produced.
        buffer.put(bytesTokenType);
        buffer.put(bytesNonce);
        buffer.put(bytesChallengeDigest);
        buffer.put(bytesTokenKeyId);
        buffer.put(bytesAuthenticator);

        // getUrlEncoder keeps '=' padding; a 16-byte buffer, for example, encodes to 24 characters
        // ending in "==".
        return Base64.getUrlEncoder().encodeToString(buffer.array());
    }
}
