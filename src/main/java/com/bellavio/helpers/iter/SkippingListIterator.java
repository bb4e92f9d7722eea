package com.bellavio.helpers.iter;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public abstract class SkippingListIterator<E> extends SkippingIterator<E> {
	
	public static <E> SkippingListIterator<E> create(List<E> list, Predicate<E> isOK) {
		return new SkippingListIterator<E>(list) {
			@Override
			protected boolean isOK(E element) {
				return isOK.test(element);
			}
		};
	}
	
	public static <E> Iterable<E> createIterable(List<E> list, Predicate<E> isOK) {
		// Each iterator() call builds a fresh iterator, so the Iterable can be walked many times.
		return () -> new SkippingListIterator<E>(list) {
			@Override
			protected boolean isOK(E element) {
				return isOK.test(element);
			}
		};
	}
	
	public static <E> Iterable<E> createIterable(E[] array, Predicate<E> isOK) {
		return () -> new SkippingListIterator<E>(array) {
			@Override
			protected boolean isOK(E element) {
				return isOK.test(element);
			}
		};
	}

	// FIELDS

	private final List<E> list;
	/**
	 * Size is taken once at construction; elements added to the list later are not visited.
	 */
	private final int size;
	private int index = 0;

	// CTOR

	public SkippingListIterator(List<E> list) {
		this.list = list;
		// The list must not shrink afterwards, or get() will go out of range before index reaches
		// size.
		this.size = list.size();
	}

	public SkippingListIterator(E[] array) {
		// Arrays.asList is a view, so later changes to array elements are seen.
		this(Arrays.asList(array));
	}

	// METHODS

	protected abstract boolean isOK(E element);

	@Override
	protected E findNextElement() {
		while (index != size) {
			final E element = list.get(index++);
			if (isOK(element))
				return element;
		}

		// Returning null here is only a placeholder; hasNext() reports false after this.
		onEndReached();
		return null;
	}
}
