package com.vmware.vim.dataservices.provider.util;

import com.google.common.collect.Iterables;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The methods of this class return unmodifiable views that refer to the
 * original collections instead of copying their elements.
 */
public final class CollectionsUtil {

   /**
    * Static helpers only; the class is never instantiated.
    */
   private CollectionsUtil() {}

   /**
    * Returns unmodifiable view of the passed collection and array as union.
    * @param c1 collection.
    * @param array any array of objects.
    * @return unmodifiable collection view.
    */
   public static <T> Collection<T> concat(final Collection<T> c1, final T ... array) {

      // The array is wrapped as a list view, so later writes to the array show through the
      // returned collection.
      @SuppressWarnings("unchecked") 
      final List<Collection<T>> asList = Arrays.asList(c1, Arrays.asList(array));
      nullCheck(asList);
      return new CollectionImpl<T>(asList);
   }

   /**
    * Returns unmodifiable view of the passed two collections as union.
    * @param c1 collection.
    * @param c2 collection.
    * @return unmodifiable collection view.
    */
   public static <T> Collection<T> concat(final Collection<? extends T> c1, final Collection<? extends T> c2) {

      nullCheck(c1, c2);

      @SuppressWarnings("unchecked") 
      final List<Collection<? extends T>> asList = Arrays.asList(c1, c2);

      return new CollectionImpl<T>(asList);
   }

   /**
    * Returns unmodifiable view of the passed three collections as union.
    * @param c1 collection.
    * @param c2 collection.
    * @param c3 collection.
    * @return unmodifiable collection view.
    */
   public static <T> Collection<T> concat(final Collection<? extends T> c1, final Collection<? extends T> c2,
                                          final Collection<? extends T> c3) {

      nullCheck(c1, c2, c3);

      @SuppressWarnings("unchecked") 
      final List<Collection<? extends T>> asList = Arrays.asList(c1, c2, c3);

      return new CollectionImpl<T>(asList);
   }

   /**
    * Returns unmodifiable view of the passed collections as union.
    * @param cols array of collections of objects.
    * @return unmodifiable collection view.
    */
   public static <T> Collection<T> concat(final Collection<T>... cols) {

      nullCheck(cols);

      final List<Collection<T>> asList = Arrays.asList(cols);

      return new CollectionImpl<T>(asList);
   }

   /**
    * Returns unmodifiable view of the passed collections as union.
    * @param cols collection of collections of objects.
    * @return unmodifiable collection view.
    */
   public static <T> Collection<T> concat(final Collection<? extends Collection<? extends T>> cols) {

      // Only the outer collection is checked; a null element inside it fails with
      // NullPointerException when the sizes are summed.
      nullCheck(cols);

      return new CollectionImpl<T>(cols);
   }

   /**
    * Splits collection into bundles. If the size of the
    * passed collection is not a multiple of bundle size the last bundle
    * will have less elements than previous ones.
    * Exception is thrown if bundle size is less than one or the collection is null.
    * @param col collection.
    * @param bundleSize any positive integer number.
    * @return iterable of iterators.
    */
   public static <E> Iterable<Iterator<E>> getBundle(final Collection<E> col, final int bundleSize) {

      return new Bundle<E>(col, bundleSize);
   }

   /**
    * Throws NullPointerException on the first null element; an empty argument list passes.
    */
   private static void nullCheck(final Collection<?>...cols) {
      for (Collection<?> c : cols) {
         if (c == null) {
            throw new NullPointerException();
         }
      }
   }

   /**
    * Read-only union view; mutators throw UnsupportedOperationException and the iterator's remove
    * is blocked as well.
    */
   private static class CollectionImpl<E> implements Collection<E> {
      final Iterable<E> _iterable;
      final int _size;

      private CollectionImpl(final Collection<? extends Collection<? extends E>> cols) {
         // Size is summed once here, but iteration and contains read the sources live. size(),
         // isEmpty() and the toArray methods therefore assume the sources keep their sizes after
         // construction.
         int size = 0;
         for (final Collection<?> c : cols) {
            size += c.size();
         }
         // Iterables.concat is lazy, so no elements are copied; iteration walks the sources in the
         // given order.
         _iterable = Iterables.unmodifiableIterable(Iterables.concat(cols));
         _size = size;
      }

      @Override
      public int size() {
         return _size;
      }

      @Override
      public boolean isEmpty() {
         return _size == 0;
      }

      @Override
      public boolean contains(final Object o) {

         // Linear scan that matches null by identity and other values by equals, as
         // Collection.contains requires.
         if (o == null) {
             for (E e : this)
                 if (e == null)
                     return true;
         } else {
             for (E e : this)
                 if (o.equals(e))
                     return true;
         }
         return false;
      }

      @Override
      public Iterator<E> iterator() {
         return _iterable.iterator();
      }

      @Override
      public Object[] toArray() {
          final Object[] result = new Object[size()];
          int i = 0;
          for (final E e : this)
              result[i++] = e;
          return result;
      }

      @Override
      public <T> T[] toArray(T[] a) {

          // Follows the Collection.toArray contract. A too-small array is replaced by a new one of
          // the same runtime component type; otherwise the given array is filled in place.
          if (a.length < _size) {
             a = (T[]) java.lang.reflect.Array.
                  newInstance(a.getClass().getComponentType(), _size);
          }
          int i = 0;
          final Object[] result = a;
          for (final E e : this) {
              result[i++] = e;
          }

          // Marks the end of the data. For example, with a length-5 array and size 3, slot 3
          // becomes null and slot 4 is left as it was.
          if (a.length > _size) {
              a[_size] = null;
          }
          return a;
      }

      @Override
      public boolean containsAll(final Collection<?> c) {

          // An empty argument collection gives true.
          for (Object o : c)
              if (!contains(o))
                  return false;
          return true;
      }

      @Override
      public boolean add(final E e) {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean remove(Object o) {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean addAll(Collection<? extends E> c) {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean removeAll(Collection<?> c) {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean retainAll(Collection<?> c) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void clear() {
         throw new UnsupportedOperationException();
      }
   }

   /**
    * Every bundle draws from one shared source iterator. A bundle left unfinished is not skipped:
    * the next bundle starts where reading stopped. Seven elements with size 3 give bundles of 3, 3
    * and 1.
    */
   static class Bundle<E> implements Iterable<Iterator<E>> {

      private final Collection<E> _col;
      private final int _bundleSize;

      Bundle(final Collection<E> col, final int bundleSize) {
         if (bundleSize <= 0) {
            throw new IllegalArgumentException("Bundle size must be greater than 0.");
         }
         if (col == null) {
            throw new IllegalArgumentException("Null collection is not allowed");
         }
         _col = col;
         _bundleSize = bundleSize;
      }

      @Override
      public Iterator<Iterator<E>> iterator() {
         return new BundleIterator(_col.iterator());
      }

      private class BundleIterator implements Iterator<Iterator<E>> {

         private final Iterator<E> _iter;

         public BundleIterator(final Iterator<E> iter) {
            _iter = iter;
         }

         @Override
         public boolean hasNext() {
            // Another bundle exists while the shared source still has elements, whatever earlier
            // bundles consumed.
            return _iter.hasNext();
         }

         @Override
         public Iterator<E> next() {
            if (!hasNext()) {
               throw new NoSuchElementException();
            }
            return new IteratorImpl();
         }

         @Override
         public void remove() {
            throw new UnsupportedOperationException();
         }

         private class IteratorImpl implements Iterator<E> {

            private int _i = 0;

            @Override
            public boolean hasNext() {
               // A bundle ends after _bundleSize elements or when the source runs out, whichever
               // comes first.
               return _i<_bundleSize && _iter.hasNext();
            }

            @Override
            public E next() {
               // Stops a bundle from reading past its size; once the source is exhausted, the
               // source's own next() throws instead.
               if (_i == _bundleSize) {
                  throw new NoSuchElementException();
               }
               final E result = _iter.next();
               ++_i;
               return result;
            }

            @Override
            public void remove() {
               throw new UnsupportedOperationException();
            }

         }
      }
   }
}
