/*
 * Reads a data source once into a private map through two subclass hooks, one synchronous and one
 * asynchronous. A loaded flag makes repeated load calls return at once until unload clears both
 * the map and the flag. Both paths wrap an IOException in a WrapException that names the source.
 * addToTranslation copies whatever is currently loaded.
 */
package com.bellavio.helpers.localizer.source;

import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.datasource.IDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractLocalizationFile implements LocalizationSource {

    private final IDataSource source;
    private boolean loaded = false;
    private final Map<String, String> mappings;

    public AbstractLocalizationFile(IDataSource source) {
        this.source = source;
        this.mappings = new HashMap<>();
    }

    protected abstract void loadFile(IDataSource src, Map<String, String> mapping) throws IOException;
    protected abstract Task<IOException> loadFileAsync(IDataSource src, Map<String, String> mapping);

    @Override
    public VTask loadAsync() {
        // Already loaded: a completed task is returned and the subclass hook is not called.
        if (this.loaded) return VTask.COMPLETED_TASK;
        
        return this.loadFileAsync(this.source, this.mappings)
            .awaitAndContinue(x -> {
                // x is the IOException the hook's task produced, or null on success; the flag is
                // set only on success.
                if (x != null) throw new WrapException("couldn't load " + this.source.toString(), x);
                this.loaded = true;
            });
    }

    @Override
    public void load() {
        if (this.loaded) return;
        try {
            this.loadFile(this.source, this.mappings);
            // The flag is set only after loadFile returns normally, so a failed load is attempted
            // again on the next call.
            this.loaded = true;
        } catch (IOException ex) {
            throw new WrapException("couldn't load " + this.source.toString(), ex);
        }
    }

    @Override
    public void unload() {
        this.mappings.clear();
        this.loaded = false;
    }
    @Override
    public void addToTranslation(Map<String, String> map) {
        map.putAll(this.mappings);
    }
    
}
