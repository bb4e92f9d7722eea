package com.bellavio.helpers.iter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lazily looks one element ahead; subclasses call onEndReached() from findNextElement() to signal
 * the end, and the returned value is then ignored.
 */
public abstract class SkippingIterator<E> implements Iterator<E> {

	private boolean nextEvaluated = false;
	private boolean nextExists = true;
	private E nextElement;

	private void goToNext() {
		// Guards repeated hasNext() calls from consuming more than one element.
		if (nextEvaluated || !nextExists)
			return;

		nextEvaluated = true;
		nextElement = findNextElement();
	}
	
	protected void onEndReached() {
		nextExists = false;
	}

	protected abstract E findNextElement();

	@Override
	public boolean hasNext() {
		goToNext();
		return nextExists;
	}

	@Override
	public E next() {
		goToNext();
		if (!nextExists)
			throw new NoSuchElementException();

		final E element = nextElement;
		nextEvaluated = false;
		return element;
	}
	
	/**
	 * Lets a subclass restart iteration once it has reset its own position.
	 */
	protected void reset() {
		nextEvaluated = false;
		nextExists = true;
	}
}
