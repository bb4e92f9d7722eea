package com.bellavio.iogame.settings;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the specified object as the root for the settings file.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface UseAsRoot {
	
}
