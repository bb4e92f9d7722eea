/*
 * Routes setValue by the value's runtime class: classes carrying UseAsRoot, directly or inherited,
 * go to setValues, all others to setSingleValue; null is rejected.
 */
package com.bellavio.iogame.settings;

public abstract class AbstractSettings implements Settings {

	@Override
	public <T> void setValue(final String name, final T value) {
		if (value == null)
			throw new IllegalArgumentException("Cannot set null as value");
		
		if (value.getClass().isAnnotationPresent(UseAsRoot.class))
			setValues(name, value);
		else 
			setSingleValue(name, value);
	}

	protected abstract <T> void setSingleValue(String name, T value);

	protected abstract <T> void setValues(String name, T value);
}
