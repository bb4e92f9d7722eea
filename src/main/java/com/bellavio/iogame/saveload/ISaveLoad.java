/*
 * Combines save and load under one type, with no extra members.
 */
package com.bellavio.iogame.saveload;

public interface ISaveLoad extends ISaveable, ILoadable
{

}
