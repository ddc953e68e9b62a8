/*
 * A continuation for scheduleJobIfNeeded that holds the job service and PATSettings across
 * suspension points, with the owning service fixed at construction.
 */
package pat.job;

import com.samsung.android.privateaccesstokens.components.services.jobs.PatJobService;
import com.samsung.android.privateaccesstokens.data.setting.PATSettings;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspension state of PatJobService.scheduleJobIfNeeded.
public final class PatJobStartContinuation extends ContinuationImpl {
   public PatJobService jobService;
   public PATSettings settings;
   public Object result;
   public int state;
   public final PatJobService service;

   public PatJobStartContinuation(PatJobService service, Continuation uCont) {
      super(uCont);
      this.service = service;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Resuming stores the value, sets the sign bit of state and calls scheduleJobIfNeeded again
      // with only this continuation.
      this.result = result;
      this.state |= 0x80000000;
      return service.scheduleJobIfNeeded(this);
   }
}
