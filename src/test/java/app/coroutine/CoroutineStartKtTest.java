/*
 * Starts a coroutine through startCoroutineWithReceiver with a Continuation that records what it
 * is resumed with. It covers a block that returns without suspending and a start whose context
 * lookup throws.
 */
package app.coroutine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class CoroutineStartKtTest {

    /**
     * getContext throws the failure set on it. resumeWith keeps the raw Kotlin Result value, which
     * is either the plain value or a failure wrapper that ResultKt.throwOnFailure rethrows.
     */
    static class Completion implements Continuation<Object> {
        RuntimeException contextFailure;
        Object result;

        @Override
        public CoroutineContext getContext() {
            if (contextFailure != null) throw contextFailure;
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            this.result = result;
        }
    }

    @Test
    public void startRunsBlockWithReceiverAndCompletesWithItsValue() {
        Completion completion = new Completion();
        // A block that returns at once resumes the completion before the call returns, with the
        // receiver and the text joined as "协程 开始".
        CoroutineStartKt.startCoroutineWithReceiver((receiver, continuation) -> receiver + " 开始", "协程", completion, null);
        assertEquals("协程 开始", completion.result);
    }

    @Test
    public void failureToStartCompletesWithItAndRethrowsIt() {
        Completion completion = new Completion();
        completion.contextFailure = new IllegalStateException("无法开始");
        assertSame(completion.contextFailure, assertThrows(IllegalStateException.class,
                () -> CoroutineStartKt.startCoroutineWithReceiver((receiver, continuation) -> receiver, "协程", completion, null)));
        assertSame(completion.contextFailure, assertThrows(IllegalStateException.class,
                () -> ResultKt.throwOnFailure(completion.result)));
    }
}
