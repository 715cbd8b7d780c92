/*
 * Starts coroutines by wrapping them with their context's interceptor and resuming them
 * cancellably with Unit. Any throwable raised while starting goes through resumeWithException, so
 * the completion continuation receives the failure before the throwable reaches the caller.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.ResultKt;
import kotlin.Unit;

public abstract class CoroutineStartKt {
    /**
     * The coroutine is built from block with receiver bound to it and completion as the
     * continuation for its final result.
     */
    public static final void startCoroutineWithReceiver(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
        try {
            DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion)), Unit.INSTANCE, onCancellation);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    public static void startCoroutineWithReceiverDefault(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
        // When the value-4 bit is set in mask, onCancellation is replaced with null; marker is
        // never read.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineWithReceiver(block, receiver, completion, onCancellation);
    }

    public static final void startCoroutineGuarded(Continuation continuation, Continuation completion) {
        try {
            DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(continuation), Unit.INSTANCE, null);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    // Resumes the completion with the failure, then rethrows it unchecked.
    private static void resumeWithException(Continuation completion, Throwable th) {
        try {
            completion.resumeWith(ResultKt.createFailure(th));
            throw th;
        } catch (Throwable th2) {
            throw rethrow(th2);
        }
    }

    /**
     * The cast to T is erased at runtime, so this throws any Throwable unchanged without declaring
     * it; callers write throw rethrow(...) only to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
