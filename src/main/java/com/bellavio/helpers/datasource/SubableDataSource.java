/*
 * Typed variant in which getSub returns the concrete source type T.
 */
package com.bellavio.helpers.datasource;

public interface SubableDataSource<T extends IDataSource> extends ISubableDataSource
{
    T getSub(String subName);
}
