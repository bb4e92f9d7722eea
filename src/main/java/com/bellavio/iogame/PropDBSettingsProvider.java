/*
 * Supplies the PropDB-specific load and save steps to its generic base. load returns the database
 * paired with a key-value view of its root. Both save methods write the whole database to the file
 * and ignore the node argument.
 */
package com.bellavio.iogame;

import com.bellavio.helpers.Pair;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.datasource.FileSource;
import com.bellavio.iogame.saveload.IKVNode;
import com.bellavio.propdb.PropDB;
import com.bellavio.propdb.saveload.PropDBKVNode;

import java.io.File;
import java.io.IOException;

/** A provider for settings that utilizes PropDB */

public class PropDBSettingsProvider extends AbstractSettingsProvider<PropDB>
{
    public PropDBSettingsProvider(File settingsFolder) throws IOException {
        super(settingsFolder);
    }

    protected String getFileExtension() {
        return "dat";
    }

    protected Pair<PropDB, IKVNode> load(File file, boolean getFresh) throws IOException
    {
        PropDB propDB;
        if (getFresh)
            propDB = new PropDB();
        else
            propDB = PropDB.loadSource(new FileSource(file));

        PropDB.Node root = propDB.getRoot();
        // A loaded database with no root is cleared and its root fetched again, so the returned
        // node has a root to wrap.
        if (root == null) {
            propDB.clear();
            root = propDB.getRoot();
        }
        return new Pair<>(propDB, new PropDBKVNode(root));
    }

    protected void saveBlocking(PropDB container, IKVNode node, File file) throws IOException {
        container.save(file);
    }
    protected Task<IOException> saveAsync(PropDB container, IKVNode node, File file) {
        return container.saveAsync(file);
    }
}
