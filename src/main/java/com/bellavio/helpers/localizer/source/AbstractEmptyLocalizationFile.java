/*
 * A translation source whose entries live only in the protected map that subclasses fill, so
 * loading and unloading do nothing.
 */
package com.bellavio.helpers.localizer.source;

import com.bellavio.helpers.async.VTask;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEmptyLocalizationFile implements LocalizationSource {

    protected final Map<String, String> _mappings = new HashMap<>();

    @Override public void load() { }
    
    @Override public VTask loadAsync() { return VTask.COMPLETED_TASK; }
 
    @Override public void unload() { }
 
    @Override
    public void addToTranslation(Map<String, String> map) {
        // Copies the map as it stands, overwriting any of the caller's entries that have the same
        // keys.
        map.putAll(this._mappings);
    }

}
