/*
 * Fills a localization map from a PropDB tree, either directly or after an asynchronous load. Keys
 * are built by concatenating node names from the root down with no separator, and the root's own
 * string value is the starting prefix for its children. A node gets an entry when it has a value
 * or has no children, and its children are visited with the extended prefix either way. Example:
 * root value "", child "menu" with leaf "title" = "Start" gives "menutitle" → "Start".
 */
package com.bellavio.propdb;

import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.datasource.IDataSource;
import com.bellavio.helpers.localizer.source.AbstractLocalizationFile;
import com.bellavio.propdb.PropDB.Node;

import java.io.IOException;
import java.util.Map;

public class PropDBLocalizationFile extends AbstractLocalizationFile
{
    public PropDBLocalizationFile(IDataSource source)
    {
        super(source);
    }

    @Override
    protected void loadFile(IDataSource source, Map<String, String> mapping) throws IOException
    {
        load(PropDB.loadSource(source), mapping);
    }

    @Override
    protected Task<IOException> loadFileAsync(IDataSource source, Map<String, String> mapping)
    {
        return PropDB.loadSourceAsync(source).awaitAndTranslate(x -> {
            // A failed load is handed on as the task's result, and the map is left untouched.
            if (x.Exception != null)
                return x.Exception;

            load(x.Value, mapping);
            return null;
        });
    }

    private void load(PropDB propDB, Map<String, String> mapping)
    {
        Node node = propDB.getRoot();
        loadSubNodes(node.getAsString(), node, mapping);
    }

    private void load(String prefix, Node node, Map<String, String> mapping)
    {
        String name = node.getName();

        // Nodes whose name starts with '§' add nothing to the key and get no entry of their own
        if (!name.startsWith("§"))
        {
            prefix += name;

            String value = node.getAsString();
            if (!value.isEmpty() || !node.iterator().hasNext())
                mapping.put(prefix, value);
        }

        loadSubNodes(prefix, node, mapping);
    }

    private void loadSubNodes(String prefix, Node node, Map<String, String> mapping)
    {
        for (Node subNode : node)
            load(prefix, subNode, mapping);
    }
}
