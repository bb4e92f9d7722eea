/*
 * Declares an empty Assets class that has no members.
 */
package com.bellavio.iogame.assets;

public class Assets
{
}
