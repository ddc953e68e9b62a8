/*
 * A coroutine continuation for loadRule that stores nothing beyond the resumed value, its state
 * word and the owning helper.
 */
package app.pat;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspension state of PatRuleHelper.loadRule.
public final class RuleCheckContinuation extends ContinuationImpl {
   public Object result;
   public final PatRuleHelper owner;
   public int state;

   public RuleCheckContinuation(PatRuleHelper owner, Continuation uCont) {
      super(uCont);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // On resume, sets the sign bit of state and re-enters loadRule with null, false and this
      // continuation.
      this.result = result;
      this.state |= 0x80000000;
      return owner.loadRule(null, false, this);
   }
}
