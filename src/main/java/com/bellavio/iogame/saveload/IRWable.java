/*
 * A single rw method both loads and saves, depending on the IKVRW passed.
 */
package com.bellavio.iogame.saveload;

public interface IRWable
{
    void rw(IKVRW rw);
}
