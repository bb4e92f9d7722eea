package com.bellavio.iogame.assets;

import com.bellavio.helpers.datasource.IDataSource;

/** Interface for loading resources */

public interface IResourceLoader
{
    /**
     * Returns null when no resource exists at the path.
     */
    IDataSource tryGetResource(String path);
}
