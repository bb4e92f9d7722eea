/*
 * An empty class; it declares no fields or methods and implements nothing.
 */
package com.bellavio.iogame.settings;

public class PropDBSettings {
}
