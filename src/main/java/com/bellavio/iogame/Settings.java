/*
 * Base for settings read from and written to a key-value tree supplied by an ISettingsProvider.
 * The calls must come in order: init sets the provider, then load fetches the root and runs read,
 * and only then may save run. Subclasses override rw to describe their keys once for both
 * directions, and they must implement onError. save either writes synchronously or schedules a
 * delayed, coalesced asynchronous save whose progress Saving exposes.
 */
package com.bellavio.iogame;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.binding.MyBoolObservable;
import com.bellavio.iogame.saveload.IKVNode;
import com.bellavio.iogame.saveload.IKVRW;
import com.bellavio.iogame.saveload.IKVRead;
import com.bellavio.iogame.saveload.IKVWrite;

import java.io.IOException;

/** A class to provide saving and loading support for settings */

public abstract class Settings
{
    private static final double IntervalSec = 0.5;
    private final MyBoolObservable _saving = new MyBoolObservable(false);
    public final BoolObservable Saving = _saving.Getter;
    private boolean _resave = false;

    protected ISettingsProvider _provider;
    protected IKVNode _root;

    public Settings(){
    }

    public void init(ISettingsProvider provider) {
        _provider = provider;
    }

    public void load()
    {
        try {
            Log.App.info("Loading settings");
            _root = _provider.load();
            read(_root);
        } catch (IOException e) {
            throw new WrapException("Setting could not be loaded", e);
        }
    }

    protected void read(IKVRead kv) {
        rw(kv.reader());
    }
    protected void write() {
        write(_root);
    }
    protected void write(IKVWrite kv) {
        rw(kv.writer());
    }

    protected void rw(IKVRW rw)
    {
    }

    protected boolean blockingSave() {
        return false;
    }
    protected void onSave() {}
    protected abstract void onError(IOException ex);

    /** Saves the settings; non-blocking saves are delayed by IntervalSec and coalesced */
    public void save()
    {
        if (_root == null)
            throw new IllegalStateException("Cannot save before settings have been loaded");

        Mutable<Long> sw_save = new Mutable<>(Stopwatch.start());

        onSave();

        if (blockingSave())
        {
            try {
                write();
                _provider.saveBlocking();
            } catch (IOException e) {
                onError(e);
            }
            Log.App.info("Settings saved in " + Stopwatch.getMillis(sw_save.Value) + " ms");
        }
        else
        {
            // Every non-blocking call marks a pending save, but only a call made while no loop is
            // running starts one. A burst of calls therefore collapses into about one write per
            // IntervalSec (0.5 s).
            _resave = true;
            if (Saving.get())
                return;

            _saving.set(true);
            Async.whileDo(() -> {
                if (!_resave)
                    return null;
                return VTask.delay(IntervalSec).awaitAndContinueTask(() -> {
                    // The flag is cleared before writing, so a save call that arrives during this
                    // write sets it again and causes another pass.
                    _resave = false;
                    write();
                    return _provider.saveAsync();
                }).awaitAndContinue((ex) -> {
                    long now = Stopwatch.start();
                    Log.App.info("Settings saved in " + Stopwatch.getMillis(sw_save.Value, now) + " ms");
                    sw_save.Value = now;

                    if (ex != null) {
                        // On failure the pending flag is cleared, so no further pass runs for
                        // changes queued meanwhile, and the error goes to onError.
                        _resave = false;
                        onError(ex);
                    }
                });
            }).await(() -> {
                _saving.set(false);
            });
        }
    }
}
