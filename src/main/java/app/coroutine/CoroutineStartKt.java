package app.coroutine;

import coroutines.Continuation;

import functions.BinaryFunction;
import functions.UnaryFunction;

import intrinsics.CoroutineIntrinsics;

import kotlinx.coroutines.internal.e_2;

import runtime.FailureFactory;
import runtime.ResultBox;
import runtime.UnitValue;

public abstract class CoroutineStartKt {
    /**
     * Starts block with receiver on its interceptor and resumes it with Unit. If starting throws,
     * completion receives the failure and the throwable is then rethrown to the caller.
     */
    public static final void startCoroutineWithReceiver(BinaryFunction block, Object receiver, Continuation completion, UnaryFunction onCancellation) {
        try {
            e_2.b(CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createUnintercepted(block, receiver, completion)), ResultBox.of(UnitValue.INSTANCE), onCancellation);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    public static void startCoroutineWithReceiverDefault(BinaryFunction block, Object receiver, Continuation completion, UnaryFunction onCancellation, int mask, Object marker) {
        // When bit 4 of mask is set, onCancellation is replaced by null before the start.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineWithReceiver(block, receiver, completion, onCancellation);
    }

    public static final void startCoroutineGuarded(Continuation continuation, Continuation completion) {
        try {
            e_2.c(CoroutineIntrinsics.intercepted(continuation), ResultBox.of(UnitValue.INSTANCE), null, 2, null);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    // Resumes the completion with the failure, then rethrows it unchecked.
    private static void resumeWithException(Continuation completion, Throwable th) {
        try {
            completion.resumeWith(ResultBox.of(FailureFactory.create(th)));
            // This throw is caught at once and passed through rethrow, so the caller gets th
            // unchecked. If resumeWith throws instead, that exception is rethrown.
            throw th;
        } catch (Throwable th2) {
            throw rethrow(th2);
        }
    }

    /**
     * The cast to the type parameter lets a checked Throwable escape without a throws clause. The
     * return type lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
