/*
 * Common marker supertype for the read and write node interfaces; declares nothing.
 */
package com.bellavio.iogame.saveload;

public interface IKVBase
{

}
