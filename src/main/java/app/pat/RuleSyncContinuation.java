/*
 * Keeps awaitJob's start and end times, helper and job type across suspensions, with the owning
 * JobServiceHelper fixed when it is built.
 */
package app.pat;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import pat.job.JobId;

// Suspension state of JobServiceHelper.awaitJob.
public final class RuleSyncContinuation extends ContinuationImpl {
   public long startTime;
   public long endTime;
   public JobServiceHelper helper;
   public JobId jobType;
   public Object result;
   public final JobServiceHelper owner;
   public int state;

   public RuleSyncContinuation(JobServiceHelper owner, Continuation uCont) {
      super(uCont);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Resumption stores the value, sets the sign bit of state and calls awaitJob again with
      // null, false, 0L and this continuation.
      this.result = result;
      this.state |= 0x80000000;
      return owner.awaitJob(null, false, 0L, this);
   }
}
