/*
 * A coroutine continuation for requestChallenge that keeps applicationToken alive across a
 * suspension, next to the resumed value and the state.
 */
package app.pat;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspension state of PatRuleHelper.requestChallenge.
public final class RuleDownloadContinuation extends ContinuationImpl {
   public String applicationToken;
   public Object result;
   public final PatRuleHelper owner;
   public int state;

   public RuleDownloadContinuation(PatRuleHelper owner, Continuation uCont) {
      super(uCont);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Re-enters requestChallenge with two nulls and this object after setting the sign bit of
      // state.
      this.result = result;
      this.state |= 0x80000000;
      return owner.requestChallenge(null, null, this);
   }
}
