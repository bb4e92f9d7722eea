/*
 * Parses JSON text from a data source and flattens nested objects into a single key-to-text map.
 * Nested field names are concatenated with no separator, so {"menu":{"file":"File"}} yields the
 * key "menufile". Only string and object nodes are used; other node types are skipped. Parse
 * errors surface as IOException. The synchronous and asynchronous paths share loadJSON: the
 * asynchronous one parses off the caller's thread and copies the entries once parsing succeeds.
 */
package com.bellavio.helpers.localizer.source;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.datasource.DataSourceUtil;
import com.bellavio.helpers.datasource.IDataSource;
import com.bellavio.json.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JSONLocalizationFile extends AbstractLocalizationFile {
    
    public JSONLocalizationFile(IDataSource source) {
        super(source);
    }
    
    @Override
    protected void loadFile(IDataSource src, Map<String, String> mapping) throws IOException {
        Map<String, String> strings = loadJSON(src);
        addTexts(mapping, strings);
    }
    
    @Override
    protected Task<IOException> loadFileAsync(IDataSource src, Map<String, String> mapping) {
        // A parse failure is returned as the task's result and leaves mapping untouched; returning
        // null tells the caller that loading succeeded.
        return Async.runAsyncWrap(() -> loadJSON(src)).awaitAndTranslate(x -> {
            if (x.Exception != null) return x.Exception;
            addTexts(mapping, x.Value);
            return null;
        });
    }
    
    /**
     * Entries are collected into a fresh map first, so the target mapping receives nothing when
     * reading or parsing fails.
     */
    private static Map<String, String> loadJSON(IDataSource src) throws IOException {
        try {
            final String fileText = DataSourceUtil.loadAsString(src);
            JSON.Node root = JSON.deserialize(fileText);
            Map<String, String> allTranslations = new HashMap<>();
            // The root's fields are walked with an empty prefix, so top-level string fields keep
            // their plain names.
            loadSubNodes("", root, allTranslations);
            return allTranslations;
        } catch (FormatException x) {
            throw new IOException("Could not load translation", x);
        }
    }
    
    /**
     * Existing keys in texts are overwritten by the newly read values.
     */
    private static void addTexts(Map<String, String> texts, Map<String, String> textsNew) {
        for (Map.Entry<String, String> entry : textsNew.entrySet())
            texts.put(entry.getKey(), entry.getValue());
    }
    
    /**
     * name is the prefix built so far; for the field "file" under the prefix "menu", the string is
     * stored as "menufile", and an object field passes "menufile" down as the prefix for its own
     * fields.
     */
    private static void load(String name, String nodeName, JSON.Node node, Map<String, String> addTo) {
        final JSON.NodeType type = node.getType();
        if (type == JSON.NodeType.STRING) {
            name += nodeName;
            addTo.put(name, (String) node.getValue());
        } else if (type == JSON.NodeType.OBJECT) {
            name += nodeName;
            loadSubNodes(name, node, addTo);
        }
    }
    
    private static void loadSubNodes(String currentPrefix, JSON.Node node, Map<String, String> addTo) {
        for (Map.Entry<String, JSON.Node> field : node.getFields()) {
            load(currentPrefix, field.getKey(), field.getValue(), addTo);
        }
    }
    
}
