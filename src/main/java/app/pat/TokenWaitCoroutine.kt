package app.pat

class TokenWaitCoroutine(
    private val target: WaitTarget
) {
    suspend operator fun invoke(): Boolean {
        // Returns whatever awaitJob reports for the target.
        return JobServiceHelper.awaitJob(target, true, 1000L)
    }
}
