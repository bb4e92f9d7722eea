package com.bellavio.helpers.game;

public interface Resolvable
{
	/**
	 * Resolves the loaded object ids using the given resolver.
	 */
	public void initLoad(ObjectHandleResolver resolver);
}
