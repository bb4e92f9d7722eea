/*
 * Searches several data sources in constructor order and returns the first whose sub-path exists,
 * or null; cloning the array keeps later caller changes from altering the order.
 */
package com.bellavio.iogame.assets;

import com.bellavio.helpers.datasource.IDataSource;
import com.bellavio.helpers.datasource.ISubableDataSource;

import java.util.stream.Stream;

/** Base class for loading resources */
public class ResourceLoader implements IResourceLoader
{
    private final ISubableDataSource[] _sources;

    public ResourceLoader(ISubableDataSource ... sources) {
        _sources = sources.clone();
    }

    @Override public IDataSource tryGetResource(String path) {
        return Stream.of(_sources).map(x -> x.sub(path)).filter(x -> x.exists()).findFirst().orElse(null);
    }
}
