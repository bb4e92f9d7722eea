/*
 * A node that can be both read and written; write sub-nodes reuse getSub.
 */
package com.bellavio.iogame.saveload;

public interface IKVNode extends IKVReadItem, IKVWriteItem
{
    @Override
    default IKVWrite getWriteSub(String key) { return this.getSub(key); }

    IKVNode getSub(String key);
}
