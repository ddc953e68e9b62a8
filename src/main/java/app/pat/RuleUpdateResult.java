/*
 * Pairs a list with a success flag and gives value equality over both, comparing the list by
 * content and then the flag.
 */
package app.pat;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class RuleUpdateResult {
   public final ArrayList fileNames;
   /**
    * Unlike the list, this field is mutable, so changing it after the object is stored in a
    * hash-based collection changes its hash.
    */
   public boolean isSuccess;

   public RuleUpdateResult(ArrayList fileNames, boolean isSuccess) {
      this.fileNames = fileNames;
      this.isSuccess = isSuccess;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RuleUpdateResult)) {
         return false;
      } else {
         RuleUpdateResult result = (RuleUpdateResult)other;
         if (!Intrinsics.areEqual(this.fileNames, result.fileNames)) {
            return false;
         } else {
            return this.isSuccess == result.isSuccess;
         }
      }
   }

   public int hashCode() {
      // A null fileNames throws here, while equals treats two null lists as equal.
      int hash = this.fileNames.hashCode();
      return hash * 31 + Boolean.hashCode(this.isSuccess);
   }

   public String toString() {
      return "RuleUpdateResult(fileNames=" + this.fileNames + ", isSuccess=" + this.isSuccess + ")";
   }
}
