/*
 * Fills a code-to-text mapping by walking a PropDB tree, loaded synchronously or asynchronously.
 * The root's string value starts the key prefix, and each node's name is appended without a
 * separator, so "menu" then "start" becomes "menustart" after an empty root value.
 */
package com.bellavio.helpers.localizer.source;

import com.bellavio.propdb.PropDB;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.datasource.IDataSource;

import java.io.IOException;
import java.util.Map;

public class PropDBLocalizationFile extends AbstractLocalizationFile {
	public PropDBLocalizationFile(IDataSource source) {
		super(source);
	}
	
	@Override
	protected void loadFile(IDataSource source, Map<String, String> mapping) throws IOException {
		PropDB propDB = PropDB.loadSource(source);
		load(propDB, mapping);
	}
	
	@Override
	protected Task<IOException> loadFileAsync(IDataSource source, Map<String, String> mapping) {
		return PropDB.loadSourceAsync(source)
				.awaitAndTranslate(x -> {
					// A failed load is passed on as the task's result; otherwise the mapping is
					// filled and null is returned.
					if(x.Exception != null)
						return x.Exception;
					load(x.Value, mapping);
					return null;
				});
	}
	
	private void load(PropDB propDB, Map<String, String> mapping) {
		PropDB.Node node = propDB.getRoot();
		loadSubNodes(node.getAsString(), node, mapping);
	}
	
	private void load(String prefix, PropDB.Node node, Map<String, String> mapping) {
		String name = node.getName();
		// Nodes named with "§" add nothing to the key and get no entry, yet their children are
		// still walked with the unchanged prefix.
		if(!name.startsWith("§")) {
			prefix += name;
			
			String value = node.getAsString();
			// An entry is stored for any non-empty value, and for leaves even when empty.
			if(!value.isEmpty() || !node.iterator().hasNext()) {
				mapping.put(prefix, value);
			}
		}
		loadSubNodes(prefix, node, mapping);
	}
	
	private void loadSubNodes(String prefix, PropDB.Node node, Map<String, String> mapping) {
		for(PropDB.Node subNode : node) {
			load(prefix, subNode, mapping);
		}
	}
}
