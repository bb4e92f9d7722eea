/*
 * Data source that can derive a child source from a name.
 */
package com.bellavio.helpers.datasource;

public interface ISubableDataSource extends IDataSource
{
    ISubableDataSource sub(String subName);
}
