/*
 * A continuation for downloadRuleFile that carries a RuleUpdateResult across suspensions, along
 * with the resumed value and the state.
 */
package app.pat;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspension state of PatRuleHelper.downloadRuleFile.
public final class RuleUpdateContinuation extends ContinuationImpl {
   public RuleUpdateResult ruleResult;
   public Object result;
   public final PatRuleHelper owner;
   public int state;

   public RuleUpdateContinuation(PatRuleHelper owner, Continuation uCont) {
      super(uCont);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Sets the sign bit of state, then calls downloadRuleFile again with null and this
      // continuation.
      this.result = result;
      this.state |= 0x80000000;
      return owner.downloadRuleFile(null, this);
   }
}
