/*
 * Value object for a token query outcome: a success flag, the token text and an HTTP status.
 * equals, hashCode and toString all use the three fields in the same order. Two responses are
 * equal exactly when every field matches, and a null token equals only a null token.
 */
package app.pat;

import kotlin.jvm.internal.Intrinsics;

public final class QueryPatTokenResponse {
   public final boolean isSuccess;
   public final String patToken;
   public final int codeHttp;

   public QueryPatTokenResponse(boolean isSuccess, String patToken, int codeHttp) {
      this.isSuccess = isSuccess;
      this.patToken = patToken;
      this.codeHttp = codeHttp;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof QueryPatTokenResponse)) {
         return false;
      } else {
         QueryPatTokenResponse response = (QueryPatTokenResponse)other;
         // Fields are compared from cheapest to costliest, so the string comparison runs only when
         // the flags agree.
         if (this.isSuccess != response.isSuccess) {
            return false;
         } else if (!Intrinsics.areEqual(this.patToken, response.patToken)) {
            return false;
         } else {
            return this.codeHttp == response.codeHttp;
         }
      }
   }

   /**
    * Combines isSuccess, patToken (0 when null) and codeHttp in that order with multiplier 31,
    * e.g. false (1237), "a" (97), 200: (1237*31+97)*31+200 = 1191964.
    */
   public int hashCode() {
      int hash = Boolean.hashCode(this.isSuccess);
      int part = this.patToken != null ? this.patToken.hashCode() : 0;
      hash = (hash * 31 + part) * 31;
      part = Integer.hashCode(this.codeHttp);
      return hash + part;
   }

   public String toString() {
      // A null token prints as null through string concatenation.
      return "QueryPatTokenResponse(isSuccess=" + this.isSuccess + ", patToken=" + this.patToken + ", codeHttp=" + this.codeHttp + ")";
   }
}
