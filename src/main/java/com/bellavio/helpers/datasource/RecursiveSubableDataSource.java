/*
 * Lets a data source implement only the typed getSub, whose result also serves as the untyped sub.
 */
package com.bellavio.helpers.datasource;

public interface RecursiveSubableDataSource<T extends RecursiveSubableDataSource<T>> extends SubableDataSource<T>
{
    @Override
    default ISubableDataSource sub(String subName)
    {
        return getSub(subName);
    }
}
