/*
 * Gson-mapped holder for a JSON object whose "challengeList" array holds pairs of challenge and
 * tokenKey strings. A new instance starts with an empty list rather than null.
 */
package com.samsung.android.privateaccesstokens.domain.network;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class ChallengeList {

    @SerializedName("challengeList")
    private ArrayList<Challenge> challengeList = new ArrayList<>();

    public final ArrayList<Challenge> getChallengeList() {
        return challengeList;
    }

    public final void setChallengeList(ArrayList<Challenge> list) {
        // Rejects null when called from code; Gson fills fields by reflection and does not pass
        // through this setter.
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        challengeList = list;
    }

    public static final class Challenge {
        @SerializedName("challenge")
        private String challenge;

        @SerializedName("tokenKey")
        private String tokenKey;

        /**
         * Either string may be null; no check is made here or in the setters.
         */
        public Challenge(String challenge, String tokenKey) {
            this.challenge = challenge;
            this.tokenKey = tokenKey;
        }

        public final String getChallenge() {
            return challenge;
        }

        public final String getTokenKey() {
            return tokenKey;
        }

        public final void setChallenge(String challenge) {
            this.challenge = challenge;
        }

        public final void setTokenKey(String tokenKey) {
            this.tokenKey = tokenKey;
        }
    }
}
