/*
 * Blocking and asynchronous HTTP(S) GET helpers that turn any failure into a WebResponse instead
 * of throwing. The overloads all lead to the private get, which runs the SSL warmup once, opens a
 * URLConnection with timeouts and headers, and lets an optional auto-closer register a
 * forced-cancel callback. It then connects and hands the connection to an IResponseReader, which
 * builds the result from any error and the recorded timeout state. getAsync runs that same get on
 * a TaskWorker, arms a VTask delay that ends the task with an empty timed-out result, and shares a
 * cancel flag and the current closer under a lock on the task holder.
 */
package com.bellavio.helpers.web;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskWorker;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;

/**
 * Misc web util
 */
public final class MiscWeb {
    
    /**
     * Static helpers only; no instances.
     */
    private MiscWeb() { }
    
    //<editor-fold desc="SSL warmup hack">
    private static final Object _lockSslWarmup = new Object();
    /**
     * Set before the warmup runs and under _lockSslWarmup, so the warmup runs at most once per
     * process, even if it fails.
     */
    private static boolean _sslWarmedUp;
    
    /**
     * Called at the start of every get; the first caller does the warmup while holding the lock,
     * so concurrent callers block until it ends, and later calls return at once.
     */
    public static void ensureSSLWarmupIsDone() {
        synchronized (_lockSslWarmup) {
            if (_sslWarmedUp) { return; }
            _sslWarmedUp = true;
            
            // Dummy https connection to localhost, so the SSL machinery gets loaded once up front.
            // Other callers wait on the lock until this is done.
            Misc.runUninterruptable("Warmup SSL hack", () -> {
                URLConnection con = null;
                try {
                    Log.General.info("Warming up SSL");
                    // The 100 ms timeouts keep the warmup short; an IOException here is swallowed
                    // because the warmup is best effort.
                    con = new URL("https://localhost").openConnection();
                    con.setConnectTimeout(100);            con.setReadTimeout(100);
                    // Cached connections would be reused
                    con.setUseCaches(false);
                }
                catch (IOException e) {
                } finally {
                    // con is null if openConnection threw; tryClose then returns false, since null
                    // is not an instance of HttpURLConnection.
                    tryClose(con);
                }
            });
        }
    }
    //</editor-fold>
    
    /**
     * Timeout value meaning "don't use a timeout".
     */
    public static final double NO_TIMEOUT = 0;
    /**
     * Used by every overload without a timeout argument; get applies it to both connect and read,
     * and getText and getAsync also use a positive value as a forced-close deadline.
     */
    public static final double DEFAULT_TIMEOUT_SECONDS = 30;
    /**
     * Negative means unlimited: StringResponseReader only counts down budgets that are not
     * negative, while a budget of 0 reads nothing.
     */
    public static final int NO_LIMIT = -1;
    
    public static StringResponse getFirstLine(String url) {
        return getFirstLine(url, DEFAULT_TIMEOUT_SECONDS);
    }
    
    public static StringResponse getFirstLine(String url, double sec_timeout) {
        return getFirstLine(url, sec_timeout, NO_LIMIT);
    }
    
    /**
     * maxLines of 1 stops reading after the first line; StringResponse.tryGetFirstLine then
     * returns it.
     */
    public static StringResponse getFirstLine(String url, double sec_timeout, int maxSize) {
        return getText(url, sec_timeout, maxSize, 1);
    }
    
    public static Task<StringResponse> getFirstLineAsync(String url) {
        return getFirstLineAsync(url, NO_LIMIT);
    }
    
    public static Task<StringResponse> getFirstLineAsync(String url, int maxSize) {
        return getFirstLineAsync(url, DEFAULT_TIMEOUT_SECONDS, maxSize);
    }
    
    public static Task<StringResponse> getFirstLineAsync(String url, double sec_timeout, int maxSize) {
        return getTextAsync(url, sec_timeout, maxSize, 1, false);
    }
    
    public static StringResponse getText(String url) {
        return getText(url, DEFAULT_TIMEOUT_SECONDS);
    }
    
    public static StringResponse getText(String url, boolean allowError) {
        return getText(url, DEFAULT_TIMEOUT_SECONDS, NO_LIMIT, NO_LIMIT, allowError);
    }
    
    public static StringResponse getText(String url, double sec_timeout) {
        return getText(url, sec_timeout, NO_LIMIT);
    }
    
    public static StringResponse getText(String url, double sec_timeout, int maxSize) {
        return getText(url, sec_timeout, maxSize, NO_LIMIT);
    }
    
    public static StringResponse getText(String url, double sec_timeout, int maxChars, int maxLines) {
        return getText(url, sec_timeout, maxChars, maxLines, false);
    }
    
    /**
     * With a positive timeout, the auto-closer hands the forcible closer to
     * Misc.createCloseTimeout, and the handle it returns calls interrupt on that object; get
     * disposes this handle in its finally block once the download has ended.
     */
    public static StringResponse getText(String url, double sec_timeout, int maxChars, int maxLines, boolean allowError) {
        return getText(
            url,
            maxChars, maxLines,
            sec_timeout,
            sec_timeout <= 0 /* No forced close if there is no timeout at all */
                ? null
                : reader -> Misc.createCloseTimeout(reader, sec_timeout, true)::interrupt, /* Forcibly closes once the timeout elapses */
            allowError
        );
    }
    
    /**
     * sec_timeoutConnect is used as both connect and read timeout; autoCloser may be null, in
     * which case nothing can force-close the download.
     */
    public static StringResponse getText(String url, int maxChars, int maxLines, double sec_timeoutConnect, Function<IDisposable,IDisposable> autoCloser, boolean allowError) {
        return get(
            url,
            sec_timeoutConnect, autoCloser,
            new StringResponseReader(maxChars, maxLines, allowError)
        );
    }
    
    /**
     * @param sec_timeoutConnect connect and read timeout in seconds; none if not positive
     * @param autoCloser receives a disposable that forcibly closes the download and returns a disposable that stops the auto closing; may be null
     */
    public static BytesResponse getBytes(String url, int maxSize, boolean allowIncomplete, boolean allowError, double sec_timeoutConnect, Function<IDisposable,IDisposable> autoCloser, DoubleConsumer progressUpdate) {
        return get(
            url,
            sec_timeoutConnect, autoCloser,
            new BytesResponseReader(maxSize, allowIncomplete, allowError, progressUpdate)
        );
    }
    
    /**
     * Both public entry points pass exactly one of the string or the URL; the private get parses
     * the string only when the URL is null.
     */
    public static <T extends WebResponse<?>> T get(String url, double sec_timeoutConnect, Function<IDisposable,IDisposable> autoCloser, IResponseReader<T> responseReader) {
        return get(url, null, sec_timeoutConnect, autoCloser, responseReader);
    }
    public static <T extends WebResponse<?>> T get(URL url, double sec_timeoutConnect, Function<IDisposable,IDisposable> autoCloser, IResponseReader<T> responseReader) {
        return get(null, url, sec_timeoutConnect, autoCloser, responseReader);
    }
    
    /**
     * Order matters: onStart, warmup, open and configure, register the auto-closer, connect, then
     * read; every exception is caught, so the caller always gets a response built by returnResult.
     */
    private static <T extends WebResponse<?>> T get(String urlS, URL url, double sec_timeoutConnect, Function<IDisposable,IDisposable> autoCloser, IResponseReader<T> responseReader) {
        responseReader.onStart();
        
        ensureSSLWarmupIsDone();
        IDisposable autoCloserKiller = null;
        IOException error = null;
        // First writer wins: trySetTimeoutState only changes NoTimeout. If the auto-closer fires
        // first, it records TimedOut and the exception from the closed connection cannot turn that
        // into AlreadyFailed; if a failure comes first, a later forced close cannot mark it as a
        // timeout.
        Mutable<TimeoutState> timeoutState = new Mutable<>(TimeoutState.NoTimeout);
        Consumer<TimeoutState> trySetTimeoutState = x -> {
            synchronized (timeoutState) {
                if (timeoutState.Value == TimeoutState.NoTimeout) { timeoutState.Value = x; }
            }
        };
        URLConnection connection = null;
        // Shared with the reader: the reader stores its closer in it under its lock, and the
        // cancel callback sets Canceled and takes that closer under the same lock, so either the
        // reader sees Canceled before registering or the callback sees the closer.
        CancelWrapper cancelWrapper = new CancelWrapper();
        try {
            connection = (url == null ? new URL(urlS) : url).openConnection();
            if (sec_timeoutConnect > 0) {
                // The same millisecond value is used for both timeouts; a timeout that is not
                // positive leaves the connection defaults in place.
                int millis = Misc.secondsToMillis(sec_timeoutConnect);
                connection.setConnectTimeout(millis);
                connection.setReadTimeout(millis);
            }
            
            // Cached connections would be reused
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "Java");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Connection", "close");
            
            URLConnection immutConnection = connection; // Effectively final copy for the closure
            if (autoCloser != null) {
                // The callback runs on whichever thread fires the auto-closer: it marks the
                // cancel, disconnects, records a timeout, and force-closes the reader's stream if
                // one was registered. The returned handle is disposed in finally so closing stops
                // once get is done.
                autoCloserKiller = autoCloser.apply(() -> {
                    IDisposable cancellor;
                    synchronized (cancelWrapper) {
                        cancelWrapper.Canceled = true;
                        cancellor = cancelWrapper.Disposable;
                    }
                    tryClose(immutConnection);
                    trySetTimeoutState.accept(TimeoutState.TimedOut);
                    Misc.forceClose(cancellor);
                });
            }
            
            // Don't connect at all if already cancelled
            if (!cancelWrapper.wasCanceledSync()) {
                connection.connect();
                responseReader.read(connection, cancelWrapper);
            }
        }
        catch (Exception ex) {
            // A SocketTimeoutException counts as a timeout and any other exception as a failure,
            // unless the forced close already recorded a state.
            trySetTimeoutState.accept(ex instanceof SocketTimeoutException ? TimeoutState.TimedOut : TimeoutState.AlreadyFailed);
            
            // After a cancel, an exception from the closed stream is expected, so it is logged
            // only as a warning.
            boolean wasCanceled = cancelWrapper.wasCanceledSync();
            if (wasCanceled) {
                Log.Developer.warning("Web get (canceled) threw " + ex);
            } else {
                Log.Developer.error("Web get threw " + ex);
            }
            if (ex instanceof IOException) {
                error = (IOException)ex;
            } else {
                if (!wasCanceled) {
                    ex.printStackTrace();
                }
                // Non-IO exceptions are wrapped so that the response error is always an
                // IOException.
                error = new IOException("Internal error", ex);
            }
        } finally {
            // Disconnects on success as well as on failure, and stops the auto-closer so it cannot
            // fire after get returns.
            tryClose(connection);
            if (autoCloserKiller != null) {
                autoCloserKiller.dispose();
            }
        }
        
        T response;
        // Read under the same lock as trySetTimeoutState; empty is false because the reader was
        // given its chance to read.
        synchronized (timeoutState) {
            response = responseReader.returnResult(error, timeoutState.Value == TimeoutState.TimedOut, false);
        }
        return response;
    }
    
    /**
     * NoTimeout is the start state; AlreadyFailed exists only to block a later TimedOut.
     */
    private enum TimeoutState {
        NoTimeout,
        AlreadyFailed,
        TimedOut,
    }
    
    /**
     * Disconnects the connection if it is an HTTP connection.
     */
    public static boolean tryClose(URLConnection connection) {
        // Any other connection type, or null, is left alone and reported as false.
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection)connection).disconnect();
            return true;
        } else {
            return false;
        }
    }
    
    public static Task<StringResponse> getTextAsync(String url) {
        return getTextAsync(url, DEFAULT_TIMEOUT_SECONDS);
    }
    
    public static Task<StringResponse> getTextAsync(String url, double sec_timeout) {
        return getTextAsync(url, sec_timeout, NO_LIMIT);
    }
    
    public static Task<StringResponse> getTextAsync(String url, double sec_timeout, int maxChars) {
        return getTextAsync(url, sec_timeout, maxChars, NO_LIMIT, false);
    }
    
    public static Task<StringResponse> getTextAsync(String url, double sec_timeout, int maxChars, int maxLines, boolean allowError) {
        return getAsync(
            url, sec_timeout,
            new StringResponseReader(maxChars, maxLines, allowError)
        );
    }
    
    public static Task<BytesResponse> getBytesAsync(String url) {
        return getBytesAsync(url, DEFAULT_TIMEOUT_SECONDS, NO_LIMIT, false, false, null);
    }
    
    public static Task<BytesResponse> getBytesAsync(String url, double sec_timeout, int maxSize, boolean allowIncomplete, boolean allowError, DoubleConsumer progressUpdate) {
        // Progress updates are passed on through the caller's dispatcher, at most one queued at a time.
        
        DoubleConsumer threadsafeProgressUpdate = null;
        Mutable<Task<BytesResponse>> mutTask = new Mutable<>(); // The consumer is created before the task exists
        if (progressUpdate != null) {
            // Captured on the calling thread at call time, so progress callbacks run through that
            // thread's dispatcher.
            Dispatcher dispatcher = Dispatcher.getForCurrentThread();
            threadsafeProgressUpdate = new DoubleConsumer() {
                private double _progress;
                /** Whether an update is already queued on the dispatcher. */
                private boolean _dispatched;
                
                @Override
                public void accept(double newProgress) {
                    // Coalesces updates: only the latest value is delivered, so 0.1, 0.2 and 0.3
                    // arriving before the queued runnable runs give one callback with 0.3.
                    synchronized (mutTask) {
                        _progress = newProgress;
                        if (_dispatched) {
                            return;
                        }
                        _dispatched = true;
                    }
                    dispatcher.dispatch(() -> {
                        // No updates once the task is finished
                        if (!mutTask.Value.isRunning()) {
                            return;
                        }
                        double progress;
                        synchronized (mutTask) {
                            progress = _progress;
                            // Clearing the flag lets the next accept queue a new runnable.
                            _dispatched = false;
                        }
                        progressUpdate.accept(progress);
                    });
                }
            };
        }
        
        mutTask.Value = getAsync(
            url, sec_timeout,
            new BytesResponseReader(maxSize, allowIncomplete, allowError, threadsafeProgressUpdate)
        );
        return mutTask.Value;
    }
    
    public static <T extends WebResponse<?>> Task<T> getAsync(String url, double sec_timeout, IResponseReader<T> responseReader) {
        // The holder lets the worker's closures reach the task, and it is the lock that guards
        // cancelled and autoCloseable.
        Mutable<Task<T>> myTask = new Mutable<>();
        myTask.Value = new TaskWorker<T>("Async web get") {
            // Null when there is no timeout, after the delay has fired, or after it has been
            // cancelled.
            VTask taskDelay;
            AutoCloseable autoCloseable;
            boolean cancelled = false;
            
            {
                // Runs during construction, before startTask; when the delay expires, it cancels
                // the download and finishes the task as timed out.
                if (sec_timeout <= 0) {
                    taskDelay = null;
                } else {
                    taskDelay = VTask.delay(sec_timeout);
                    taskDelay.await(() -> {
                        taskDelay = null;
                        cancelDueToTimeout();
                    });
                }
            }
            
            // Closes the current download, completes the task with returnResult(null, true, true),
            // which is an empty timed-out response (status -1 and no content for
            // StringResponseReader), then aborts the worker; onAbort sees cancelled and skips its
            // own cleanup.
            private void cancelDueToTimeout() {
                cancelForWorker();
                onDone(responseReader.returnResult(null, true, true));
                asyncWorker.abort();
            }
            
            private void cancelDelay() {
                if (taskDelay != null) {
                    taskDelay.cancel();
                    taskDelay = null;
                }
            }
            
            // Under the lock, so doWork's auto-closer either sees cancelled and closes at once, or
            // has already stored its closer for this method to close.
            private void cancelForWorker() {
                synchronized (myTask) {
                    cancelled = true;
                    if (autoCloseable != null) {
                        Misc.forceClose(autoCloseable);
                    }
                }
            }
            
            @Override
            protected T doWork() {
                // The auto-closer ties the forced close to this task instead of a timer:
                // cancelForWorker closes whatever closer is registered at that moment.
                return MiscWeb.<T>get(url, sec_timeout, x -> {
                    // Thread.interrupted also clears the flag.
                    if (Thread.interrupted()) { // Interrupted: close right away
                        Misc.forceClose(x);
                        return IDisposable.DO_NOTHING;
                    }
                    
                    IDisposable disposable = null;
                    synchronized (myTask) {
                        if (!cancelled) {
                            autoCloseable = x;
                            // Disposed by get when it ends, so a later cancel does not close a
                            // finished download.
                            disposable = () -> {
                                synchronized (myTask) {
                                    autoCloseable = null;
                                }
                            };
                        }
                    }
                    // Already cancelled: close at once; get then sees Canceled and does not
                    // connect.
                    if (disposable == null) {
                        Misc.forceClose(x);
                        return IDisposable.DO_NOTHING;
                    }
                    return disposable;
                }, responseReader);
            }
            
            @Override
            protected void onAbort() {
                // A normal abort stops the timer and closes the download; after a timeout cancel,
                // this has already been done.
                if (!cancelled) {
                    super.onAbort();
                    cancelDelay();
                    cancelForWorker();
                } // else: already cancelled
            }
            
            @Override
            protected void onDone(T result) {
                // Stopping the timer first keeps it from firing after a normal finish; if the
                // timeout already completed the task, the worker's late result is dropped.
                cancelDelay();
                if (myTask.Value.isRunning()) { // timeout could finish us anyway 
                    super.onDone(result);
                }
            }
        }.startTask();
        return myTask.Value;
    }
}
