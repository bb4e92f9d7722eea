/*
 * A translation source that can be loaded synchronously or asynchronously, unloaded, and then
 * copied into a caller's map.
 */
package com.bellavio.helpers.localizer.source;

import com.bellavio.helpers.async.VTask;

import java.util.Map;

public interface LocalizationSource {
    
    void load();
    VTask loadAsync();
    void unload();
    
    void addToTranslation(Map<String, String> translations);
}
