package com.bellavio.iogame.saveload;

import java.util.AbstractCollection;

/**
 * A read-only collection of the items of an array node.
 */
public abstract class KVReadItemCollection extends AbstractCollection<IKVReadItem>
{
}
