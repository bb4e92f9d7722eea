/*
 * Declares a hook that lets an asset register its localization paths with a LocalizationParser.
 */
package com.bellavio.iogame.assets;

import com.bellavio.helpers.localizer.LocalizationParser;

public interface IAsset
{
    void addLocalizationPaths(LocalizationParser parser);
}
