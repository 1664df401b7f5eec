/*
 * Builds a list of stages with make, thenMake and send, then runs them in order once done is
 * called. Each stage's result becomes the next stage's input. Off-EDT stages run one after another
 * on a pooled daemon thread; an EDT stage is posted with invokeLater and hands back to the pool
 * when it ends. An error travels down the list past stages that don't handle errors, and reaches
 * the thread's uncaught-exception handler if no 2-arg send takes it.
 */
package se.pelrabex.mt.tools.concurrent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Chain of work: {@code make}/{@code thenMake} steps run off the EDT, {@code send} steps on the EDT. Nothing runs
 * before {@link #done()}. A failing step skips the following 1-arg sends and thenMakes up to the next 2-arg send,
 * which receives the original error.
 */
public final class WorkChain<T> {

    /**
     * Daemon threads, so a running chain does not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "WorkChain");
        t.setDaemon(true);
        return t;
    });

    public interface Step<U> {
        U make() throws Exception;
    }

    public interface NextStep<T, U> {
        U make(T value) throws Exception;
    }

    public interface RunnableStep extends Step<Runnable> {
    }

    private interface Link {
        /** Returns the next value; throws the step's error. */
        Object run(Object value, Throwable error) throws Throwable;
    }

    private static final class Stage {
        final boolean edt;
        final boolean handlesError;
        final Link link;

        Stage(boolean edt, boolean handlesError, Link link) {
            this.edt = edt;
            this.handlesError = handlesError;
            this.link = link;
        }
    }

    /**
     * Shared by every WorkChain returned from the same start(), since add returns a new wrapper
     * over this same list.
     */
    private final List<Stage> stages;

    private WorkChain(List<Stage> stages) {
        this.stages = stages;
    }

    public static WorkChain<Void> start() {
        return new WorkChain<>(new ArrayList<>());
    }

    public <U> WorkChain<U> make(Step<U> step) {
        // Ignores the incoming value and error; an error never reaches this stage because it does
        // not handle errors.
        return add(false, false, (value, error) -> step.make());
    }

    public WorkChain<Runnable> make(RunnableStep step) {
        return add(false, false, (value, error) -> step.make());
    }

    @SuppressWarnings("unchecked")
    public <U> WorkChain<U> thenMake(NextStep<? super T, U> step) {
        return add(false, false, (value, error) -> step.make((T) value));
    }

    @SuppressWarnings("unchecked")
    public WorkChain<T> send(Consumer<? super T> consumer) {
        return add(true, false, (value, error) -> {
            consumer.accept((T) value);
            return value;
        });
    }

    @SuppressWarnings("unchecked")
    public WorkChain<T> send(BiConsumer<? super T, Optional<Throwable>> consumer) {
        return add(true, true, (value, error) -> {
            // A send that completes normally clears the error: later stages get this value, which
            // is null after a failure, and no error.
            consumer.accept((T) value, Optional.ofNullable(error));
            return value;
        });
    }

    /** Starts the chain. */
    public void done() {
        // Calling done twice runs all stages twice.
        EXECUTOR.execute(() -> next(0, null, null));
    }

    private <U> WorkChain<U> add(boolean edt, boolean handlesError, Link link) {
        stages.add(new Stage(edt, handlesError, link));
        return new WorkChain<>(stages);
    }

    private void next(int index, Object value, Throwable error) {
        if(index >= stages.size()) {
            if(error != null) {
                Thread t = Thread.currentThread();
                // An error that no 2-arg send took ends here, for example when make throws and
                // only 1-arg sends follow.
                t.getUncaughtExceptionHandler().uncaughtException(t, error);
            }
            return;
        }
        Stage stage = stages.get(index);
        if(error != null && !stage.handlesError) {
            // The value passed on is the failed stage's null result.
            next(index + 1, value, error);
            return;
        }
        if(stage.edt) {
            SwingUtilities.invokeLater(() -> {
                Object result = null;
                Throwable failure = null;
                try {
                    result = stage.link.run(value, error);
                } catch(Throwable th) {
                    failure = unwrap(th);
                }
                Object sent = result;
                Throwable sendFailure = failure;
                // Hands back to the pool, so the next stage runs off the EDT unless it is itself a
                // send.
                EXECUTOR.execute(() -> next(index + 1, sent, sendFailure));
            });
        } else {
            Object result = null;
            Throwable failure = null;
            try {
                result = stage.link.run(value, error);
            } catch(Throwable th) {
                failure = unwrap(th);
            }
            next(index + 1, result, failure);
        }
    }

    /**
     * Peels wrappers such as an ExecutionException from a future's get, so the 2-arg send receives
     * the underlying error.
     */
    private static Throwable unwrap(Throwable th) {
        while((th instanceof ExecutionException || th instanceof CompletionException
                || th instanceof InvocationTargetException) && th.getCause() != null) {
            th = th.getCause();
        }
        return th;
    }
}
