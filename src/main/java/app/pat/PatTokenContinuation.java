/*
 * A minimal continuation for RuleManager.fetchRule: it keeps only the resumed value, the state
 * word and the owning manager.
 */
package app.pat;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspension state of RuleManager.fetchRule.
public final class PatTokenContinuation extends ContinuationImpl {
   public Object result;
   public final RuleManager owner;
   public int state;

   public PatTokenContinuation(RuleManager owner, Continuation uCont) {
      super(uCont);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Sets the sign bit of state before calling fetchRule again with false and this object.
      this.result = result;
      this.state |= 0x80000000;
      return owner.fetchRule(false, this);
   }
}
