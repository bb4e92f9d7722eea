/*
 * Registers a Runnable per action; the returned IDisposable unregisters it.
 */
package com.bellavio.helpers.ui;

import com.bellavio.helpers.IDisposable;

public interface Actionable {
	IDisposable addOnAction(Runnable action);
}
