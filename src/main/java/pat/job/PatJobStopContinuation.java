/*
 * A continuation for runPeriodicScoring that holds the job service and a step counter between
 * suspensions.
 */
package pat.job;

import com.samsung.android.privateaccesstokens.components.services.jobs.PatJobService;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspension state of PatJobService.runPeriodicScoring.
public final class PatJobStopContinuation extends ContinuationImpl {
   public PatJobService jobService;
   public int step;
   public Object result;
   public int state;
   public final PatJobService service;

   public PatJobStopContinuation(PatJobService service, Continuation uCont) {
      super(uCont);
      this.service = service;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Records the resumed value and sets the sign bit of state before re-entering
      // runPeriodicScoring with this object.
      this.result = result;
      this.state |= 0x80000000;
      return service.runPeriodicScoring(this);
   }
}
