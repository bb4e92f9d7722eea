/*
 * Static LINQ-style helpers for querying, converting and editing Iterables, Iterators, arrays,
 * Enumerations and streams. The OrDefault and indexOf variants return null or -1 when nothing
 * matches, while first, last and removeFirst throw NoSuchElementException. Removal helpers go
 * through Iterator.remove, so they need iterators that support it. getNext and getPrevious step
 * around a sequence by reference identity, wrapping at either end.
 */
package com.bellavio.helpers;

import com.bellavio.helpers.iter.SkippingListIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class MiscLINQ {
  private MiscLINQ() { }

  public static <T> T firstOrDefault(Iterable<T> collection) {
    return firstOrDefault(collection, x -> true);
  }
  
  /**
   * Null is returned both when no item matches and when the matching item is itself null, so
   * callers cannot tell those apart.
   */
  public static <T> T firstOrDefault(Iterable<T> collection, Predicate<T> predicate) {
    for (T item : collection)
      if (predicate.test(item)) return item;
    return null;
  }
  
  public static <T> T firstOrDefault(Iterator<T> collection, Predicate<T> predicate) {
    for (;collection.hasNext();) {
      T item = collection.next();
      if (predicate.test(item)) return item;
    }
    return null;
  }
  
  public static <T> T firstOrDefault(T[] collection, Predicate<T> predicate) {
    for (T item : collection)
      if (predicate.test(item)) return item;
    return null;
  }
  
  public static <T> T firstOrDefault(Enumeration<T> collection, Predicate<T> predicate) {
    for (;collection.hasMoreElements();) {
      T item = collection.nextElement();
      if (predicate.test(item)) return item;
    }
    return null;
  }
  
  /**
   * Size is read once before the loop, so items added later are not visited; for example, size 3
   * tests indices 0, 1 and 2.
   */
  public static <T> T firstOrDefault(IntSupplier getSize, Function<Integer,T> getElement, Predicate<T> predicate) {
    int size = getSize.getAsInt();
    for (int i = 0; i < size; i++) {
      T item = getElement.apply(i);
      if (predicate.test(item)) return item;
    }
    return null;
  }
  
  public static <T> T first (Iterable<T> collection, Predicate<T> predicate) {
    for (T item : collection)
      if (predicate.test(item)) return item;
    throw new NoSuchElementException();
  }
  
  public static <T> T first (Iterable<T> collection) {
    Iterator<T> iterator = collection.iterator();
    if (iterator.hasNext()) return iterator.next();
    throw new NoSuchElementException();
  }
  
  public static <T> T first (T[] array, Predicate<T> predicate) {
    for (T i : array)
      if (predicate.test(i)) return i;
    throw new NoSuchElementException();
  }
  
  /**
   * Needs an iterator that supports remove(); on an empty collection it throws before anything is
   * removed.
   */
  public static <T> T removeFirst (Iterable<T> collection) {
    Iterator<T> iter = collection.iterator();
    if (!iter.hasNext()) throw new NoSuchElementException();
    T item = iter.next();
    iter.remove();
    return item;
  }
  
  public static <T> T last (Iterable<T> collection) {
    Iterator<T> iter = collection.iterator();
    if (iter.hasNext()) {
      T last = iter.next();
      while (iter.hasNext()) last = iter.next();
      return last;
    }
    throw new NoSuchElementException();
  }
  
  /**
   * Walks the whole sequence; returns null when it is empty or when its last item is null.
   */
  public static <T> T lastOrDefault (Iterable<T> collection) {
    T last = null;
    Iterator<T> iter = collection.iterator();
    for (;iter.hasNext();) last = iter.next();
    return last;
  }
  
  public static <T> boolean any (Iterable<T> collection, Predicate<T> predicate) {
    for (T item : collection)
      if (predicate.test(item)) return true;
    return false;
  }
  
  public static <T> boolean any (Iterable<T> collection) {
    return collection.iterator().hasNext();
  }
  
  public static <T> boolean any (T[] collection, Predicate<T> predicate) {
    for (T item : collection)
      if (predicate.test(item)) return true;
    return false;
  }
  
  public static <T> boolean all (Iterable<T> collection, Predicate<T> predicate) {
    // Defined as no item failing the predicate, so an empty collection gives true.
    return !any(collection, predicate.negate());
  }
  
  /**
   * Removes only the first match through the iterator, then stops; null if nothing matches.
   */
  public static <T> T tryGetAndRemove (Iterable<T> collection, Predicate<T> predicate) {
    Iterator<T> iter = collection.iterator();
    for (;iter.hasNext();) {
      T item  = iter.next();
      if (predicate.test(item)) {
        iter.remove();
        return item;
      }
    }
    return null;
  }
  
  public static <T> ArrayList<T> toList (Iterator<T> iterator) {
    ArrayList<T> target = new ArrayList<>();
    iterator.forEachRemaining(target::add); 
    return target;
  }
  
  public static <T> ArrayList<T> toList (Iterable<T> iterable) {
    ArrayList<T> target = new ArrayList<>();
    iterable.forEach(target::add); 
    return target;
  }
  
  public static <T> HashSet<T> toSet (T[] array) {
    return new HashSet<T>(Arrays.asList(array));
  }
  
  public static <K,V> Map<K,V> toMap (Collection<V>  streamable, Function<V, K> mapper) {
    return toMap(streamable.stream(), mapper);
  }
  
  /**
   * Collectors.toMap throws IllegalStateException when two values map to the same key, and fails
   * on a null value.
   */
  public static <K,V> Map<K,V> toMap (Stream<V>  stream, Function<V, K> mapper) {
    return stream.collect(Collectors.toMap(mapper, Function.identity()));
  }
  
  /**
   * The stream is captured once, so only the first iterator() call works; a second call throws
   * IllegalStateException because the stream is already consumed.
   */
  public static <T> Iterable<T> iter (Stream<T> stream) {
    return () -> stream.iterator();
  }
  
  public static <T> Iterable<T> toIterable (T[] array) {
    return SkippingListIterator.createIterable(array, x -> true);
  }
  
  /**
   * Calls the supplier on each iterator() call, so this Iterable can be walked repeatedly, unlike
   * the Enumeration overload, which is exhausted after one pass.
   */
  public static <T> Iterable<T> toIterable(Supplier<Enumeration<T>> enumeration) {
    return () -> toIterator(enumeration.get());
  }
  
  public static <T> Iterable<T> toIterable(Enumeration<T> enumeration) {
    return () -> toIterator(enumeration);
  }
  
  /**
   * Size is read when each iterator is created, so each pass sees the size current at its start.
   */
  public static <T> Iterable<T> toIterable(IntSupplier getSize, Function<Integer,T> getElement) {
    return () -> new Iterator<T>() {
      int size = getSize.getAsInt();
      int i = 0;
      
      @Override
      public boolean hasNext() {
        if (i < size) return true;
        return false;
      }
  
      @Override
      public T next() {
        return getElement.apply(i++);
      }
    };
  }
  
  public static <T> Iterator<T> toIterator(Enumeration<T> enumeration) {
    return new Iterator<T>() {
      @Override
      public boolean hasNext() {
        return enumeration.hasMoreElements();
      }

      @Override
      public T next() {
        return enumeration.nextElement();
      }
      
    };
  }
  
  /**
   * Calling next() past the end throws ArrayIndexOutOfBoundsException from the array access.
   */
  public static <T> Iterator<T> toIterator(T[] array) {
    return new Iterator<T>() {
      int i = 0;
      
      @Override
      public boolean hasNext() {
        if (array.length > i) return true;
        return false;
      }

      @Override
      public T next() {
        return array[i++];
      }
      
    };
  }
  
  public static <T> Stream<T> stream(Iterable<T> iter) {
    return StreamSupport.stream(iter.spliterator(), false);
  }
  
  public static <T> Stream<T> stream(Enumeration<T> enumeration) {
    return stream(toIterable(enumeration));
  }
  
  public static <T> Iterable<T> filter(T[] array, Predicate<T> filterSelect) {
    return SkippingListIterator.createIterable(array, filterSelect);
  }
  
  public static <T> void removeAll(Iterable<T> iterator) {
    removeAll(iterator.iterator());
  }
  
  /**
   * Each element must be fetched with next() before remove() may be called; this empties the
   * source collection when its iterator supports removal.
   */
  public static <T> void removeAll(Iterator<T> iterator) {
    while (iterator.hasNext()) {
      iterator.next();
      iterator.remove();
    }
  }
  
  public static <T> int indexOf (ArrayList<T> items, Predicate<T> predicate) {
    int iC = items.size();
    for (int i = 0; i < iC; i++)
      if (predicate.test(items.get(i))) return i;
    return -1;
  }
  
  /**
   * Compares with Objects.equals, so a null search item finds the first null slot; indexOfRef uses
   * identity instead.
   */
  public static <T> int indexOf (T[] items, T searchedItem) {
    int iC = items.length;
    for (int i = 0; i < iC; i++)
      if (Objects.equals(items[i], searchedItem)) return i;
    return -1;
  }
  
  public static <T> int indexOf (T[] items, Predicate<T> predicate) {
    int iC = items.length;
    for (int i = 0; i < iC; i++)
      if (predicate.test(items[i])) return i;
    return -1;
  }
  
  public static <T> int indexOfRef (T[] items, T searchedItem) {
    int iC = items.length;
    for (int i = 0; i < iC; i++)
      if (items[i] == searchedItem) return i;
    return -1;
  }
  
  public static int count(Iterable<?> items) {
    int i = 0;
    Iterator<?> iter = items.iterator();
    for (;iter.hasNext();) {
      iter.next();
      i++;
    }
    return i;
  }
  
  public static boolean isEmpty(Iterable<?> items) {
    return !items.iterator().hasNext();
  }
  
  /**
   * Checking for a first element is a terminal operation, so the stream cannot be reused
   * afterwards.
   */
  public static boolean isEmpty(Stream<?> items) {
    return !items.iterator().hasNext();
  }
  
  /**
   * Returns the item after current by reference, wrapping to the first item when current is last
   * or absent; a null current gives the first item. Example with [a, b, c]: for current c,
   * firstItem becomes a, current is cleared at c, the loop ends and a is returned; for current b,
   * current is cleared at b and the next pass returns c.
   */
  public static <T> T getNext(Iterable<T> items, T current) {
    T firstItem = null;
    for (T item : items) {
      if (current == null)
        return item;
      if (firstItem == null)
        firstItem = item;
      if (current == item)
        current = null;
    }
    return firstItem;
  }
  
  public static <T> T getNext(T[] items, T current) {
    T firstItem = null;
    for (T item : items) {
      if (current == null)
        return item;
      if (firstItem == null)
        firstItem = item;
      if (current == item)
        current = null;
    }
    return firstItem;
  }
  
  /**
   * Returns the item before current by reference; if current is first or absent, the loop runs to
   * the end and returns the last item. Example with [a, b, c]: current a gives c, current c gives
   * b.
   */
  public static <T> T getPrevious(Iterable<T> items, T current) {
    T lastItem = null;
    for (T item : items) {
      if (current == item && lastItem != null)
        return lastItem;
      lastItem = item;
    }
    return lastItem;
  }
  
  public static <T> T getPrevious(T[] items, T current) {
    T lastItem = null;
    for (T item : items) {
      if (current == item && lastItem != null)
        return lastItem;
      lastItem = item;
    }
    return lastItem;
  }
  
  /**
   * Fills every slot with a new supplier result and overwrites existing contents; the array's
   * length decides how many are made.
   */
  public static <T> void create(T[] array, Supplier<T> creator) {
    for (int i = 0; i < array.length; i++) {
      array[i] = creator.get();
    }
  }
  
  public static <T,E extends Throwable> List<T> create(int num, ThrowingSupplier<T,E> creator) throws E {
    List<T> list = new ArrayList<>(num);
    for (int i = 0; i < num; i++) {
      list.add(creator.get());
    }
    return list;
  }
  
  /**
   * Builds a list first, then copies it into a typed array of length num made by Misc.createArray.
   */
  public static <T,E extends Throwable> T[] create(Class<T> clazz, int num, ThrowingSupplier<T,E> creator) throws E {
    List<T> list = MiscLINQ.create(num, creator);
    return list.toArray(Misc.<T>createArray(clazz, num));
  }

  public static <T,S> T[] convert(Class<T> clazz, S[] data, Function<S,T> mapper) {
    return convert(data, Misc.<T>createArray(clazz, data.length), mapper);
  }
  
  /**
   * Writes into the given result array, which must be at least as long as data, and returns that
   * same array.
   */
  public static <T,S> T[] convert(S[] data, T[] result, Function<S,T> mapper) {
    for (int i = 0; i < data.length; i++) {
      result[i] = mapper.apply(data[i]);
    }
    return result;
  }
  
  /**
   * Counts elements as an Integer instead of the Long from Collectors.counting: each element maps
   * to 1 and the ones are summed.
   */
  public static <T> Collector<T, ?, Integer> counting() {
    return Collectors.reducing(0, e -> 1, Integer::sum);
  }
  
  /**
   * Maps each distinct element, by equals, to how often it occurs; for example a, b, a gives a=2
   * and b=1.
   */
  public static <T> Map<T, Integer> bucket(Stream<T> stream) {
    return stream
        .collect(Collectors.groupingBy(Function.identity(), counting()));
  }
}
