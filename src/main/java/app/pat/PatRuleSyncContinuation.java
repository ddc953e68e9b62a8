/*
 * Carries fetchPatToken's timings, stage, index, challenge and retry count between suspension
 * points, with owner fixed at construction.
 */
package app.pat;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspension state of DvsTokenManager.fetchPatToken.
public final class PatRuleSyncContinuation extends ContinuationImpl {
   public long startTime;
   public long endTime;
   public DvsTokenManager stage;
   public int index;
   public String challenge;
   public int retryCount;
   public Object result;
   public int state;
   public final DvsTokenManager owner;

   public PatRuleSyncContinuation(DvsTokenManager owner, Continuation uCont) {
      super(uCont);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Resuming records the value, sets the sign bit of state and re-enters fetchPatToken with
      // null and this continuation.
      this.result = result;
      this.state |= 0x80000000;
      return owner.fetchPatToken(null, this);
   }
}
