/*
 * Provides a Map over a Trove open-addressing hash table. Writes take a StampedLock write lock,
 * and get() takes an optimistic stamp, falling back to the read lock only when a write overlapped.
 * Growth never rehashes in place: a filled new table is swapped into an AtomicReference, so
 * readers and iterators keep the arrays they already hold. An evaluator, consulted on every call,
 * decides whether any locking happens. The entry, key and value views all scan the raw slot arrays
 * of one table backward and yield read-only entries.
 */
package vi.collections.concurrent;

import gnu.trove.impl.hash.TObjectHash;
import gnu.trove.map.hash.THashMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Function;

public class DirtyReadHashMap<T_Key, T_Value> implements Map<T_Key, T_Value> {
   
   /**
    * Walks a pair of key and value arrays fixed at construction and yields each occupied slot as a
    * detached DirtyEntry. A table swapped in later by growth is not seen, while writes landing in
    * the held arrays may or may not be.
    */
   protected abstract class DirtyReadMapIterator implements Iterator<Entry<T_Key, T_Value>> {
      /**
       * Parallel to _values: slot i of both arrays is one mapping, and free or removed slots hold
       * Trove's marker objects.
       */
      private final Object[] _keys;


      private final T_Value[] _values;


      /**
       * Slot of the last entry found. It starts at the array length so the first search tests
       * length - 1, and it is set to -1 once the scan is exhausted.
       */
      private int _index;


      private DirtyEntry _next;


      /**
       * True when _next already holds the entry the coming next() must return, so repeated
       * hasNext() calls do not skip slots.
       */
      private boolean _movedToNext;


      protected DirtyReadMapIterator(final Object[] keys, final T_Value[] values) {
         this._keys = keys;
         this._index = keys.length;
         this._values = values;
      }

      @Override
      public Entry<T_Key, T_Value> next() {
         try {
            if (!this._movedToNext) {
               this.nextIndex();
            }
            if (this._next == null) {
               throw new NoSuchElementException();
            }
            return this._next;
         } finally {
            // Cleared even when throwing, so the following call searches onward. For example,
            // hasNext(), hasNext(), next() return the highest occupied slot once, and the next
            // hasNext() moves below it.
            this._movedToNext = false;
         }
      }

      @Override
      public boolean hasNext() {
         // After the end, the flag stays true with _next null, so further calls return false
         // without scanning.
         if (!this._movedToNext) {
            this.nextIndex();
         }
         return this._next != null;
      }

      @Override
      public void remove() {
         throw new UnsupportedOperationException("Remove is not supported");
      }

      /**
       * Scans downward from _index for the next occupied slot and stores it in _next, or null once
       * slot 0 has passed. With _index at -1, every later call ends at once.
       */
      protected final void nextIndex() {
         int i = this._index;
         Object key;
         T_Value value;
         do {
            // The post-decrement tests the old index: with i = 1 slot 0 is read, and with i = 0
            // the scan ends.
            if (i-- <= 0) {
               this._next = null;
               this._index = -1;
               this._movedToNext = true;
               return;
            }

            // The key and value are read as a pair under an optimistic stamp. If a writer
            // intervened, they are read again under the read lock so the pair matches, unless this
            // thread is the writer, inside a computeIfAbsent mapping function.
            if (DirtyReadHashMap.this._mapAccessSyncEvaluator.syncMapAccess()) {
               long stamp = DirtyReadHashMap.this._stampedLock.tryOptimisticRead();
               key = this._keys[i];
               value = this._values[i];
               if (!DirtyReadHashMap.this._stampedLock.validate(stamp)
                  && DirtyReadHashMap.this._computingThread != Thread.currentThread()) {
                  stamp = DirtyReadHashMap.this._stampedLock.readLock();
                  key = this._keys[i];
                  value = this._values[i];
                  DirtyReadHashMap.this._stampedLock.unlockRead(stamp);
               }
            } else {
               key = this._keys[i];
               value = this._values[i];
            }
         } while (key == TObjectHash.FREE || key == TObjectHash.REMOVED);

         // The casts check the runtime class and throw ClassCastException on a mismatch; a null
         // value passes.
         this._next = new DirtyEntry(DirtyReadHashMap.this._keyClass.cast(key),
            DirtyReadHashMap.this._valueClass.cast(value));
         this._index = i;
         this._movedToNext = true;
      }

      /**
       * Builds an entry straight from one slot, without the lock or the marker check that
       * nextIndex uses.
       */
      protected DirtyEntry objectAtIndex(final int index) {
         return new DirtyEntry(DirtyReadHashMap.this._keyClass.cast(this._keys[index]),
            DirtyReadHashMap.this._valueClass.cast(this._values[index]));
      }
   }


   /**
    * Backing table that overrides growth, hashing and key equality, and hands its raw arrays to
    * the iterators.
    */
   protected class InternalRehashingMap extends THashMap<T_Key, T_Value> {
      private static final long serialVersionUID = 1L;


      public InternalRehashingMap() {}

      public InternalRehashingMap(final int initialCapacity) {
         super(initialCapacity);
      }

      public InternalRehashingMap(final int initialCapacity, final float loadFactor) {
         super(initialCapacity, loadFactor);
      }

      public InternalRehashingMap(final Map<? extends T_Key, ? extends T_Value> map) {
         super(map);
      }

      /**
       * Instead of rehashing in place, fills a new map and swaps it in, so that
       * readers still holding the old arrays are not disturbed.
       */
      @Override
      protected void rehash(final int newCapacity) {
         // Takes the load factor from the installed table, normally this one, so the replacement
         // grows by the same rule.
         final InternalRehashingMap newMap = new InternalRehashingMap(newCapacity,
            DirtyReadHashMap.this._internalMap.get()._loadFactor);
         // The copy runs through the new table's own hash and equals, so identity hashing carries
         // over.
         newMap.putAll(this);
         DirtyReadHashMap.this._internalMap.set(newMap);
      }

      /**
       * Returns the live array itself, which iterators read without any lock.
       */
      T_Value[] getInternalValues() {
         return this._values;
      }

      Object[] getInternalSet() {
         return this._set;
      }

      /**
       * Trove probes with hash and equals on every lookup and insert, so useIdentityHashCode must
       * answer the same for the map's whole life, or keys stored under one rule are missed under
       * the other.
       */
      @Override
      protected int hash(final Object notnull) {
         if (DirtyReadHashMap.this.useIdentityHashCode()) {
            return System.identityHashCode(notnull);
         } else {
            return super.hash(notnull);
         }
      }

      @Override
      protected boolean equals(final Object notnull, final Object two) {
         if (DirtyReadHashMap.this.useIdentityHashCode()) {
            return notnull == two;
         } else {
            return super.equals(notnull, two);
         }
      }
   }


   /**
    * Holds the current table. Growth replaces it, so each operation fetches it anew instead of
    * keeping a reference.
    */
   private final AtomicReference<InternalRehashingMap> _internalMap = new AtomicReference<>();
   private final Class<T_Value> _valueClass;
   private final Class<T_Key> _keyClass;
   /**
    * Locks writes, and only while the evaluator asks for synchronization.
    */
   private final StampedLock _stampedLock = new StampedLock();
   /**
    * Asked on every operation. When it returns false, no lock or stamp is used and calls go
    * straight to the table.
    */
   private final IMapAccessSyncEvaluator _mapAccessSyncEvaluator;
   /**
    * Thread running a computeIfAbsent mapping function under the write lock. Its reads keep the
    * optimistic result, as no other writer can run and the lock is not reentrant.
    */
   private volatile Thread _computingThread;


   public DirtyReadHashMap(final Class<T_Key> keyClass, final Class<T_Value> valueClass,
            final IMapAccessSyncEvaluator mapAccessSyncEvaluator) {
      this._mapAccessSyncEvaluator = mapAccessSyncEvaluator;
      this._internalMap.set(new InternalRehashingMap());
      this._keyClass = keyClass;
      this._valueClass = valueClass;
   }

   public DirtyReadHashMap(final int initialCapacity, final Class<T_Key> keyClass, final Class<T_Value> valueClass,
            final IMapAccessSyncEvaluator mapAccessSyncEvaluator) {
      this._mapAccessSyncEvaluator = mapAccessSyncEvaluator;
      this._internalMap.set(new InternalRehashingMap(initialCapacity));
      this._keyClass = keyClass;
      this._valueClass = valueClass;
   }

   public DirtyReadHashMap(final int initialCapacity, final float loadFactor, final Class<T_Key> keyClass,
            final Class<T_Value> valueClass, final IMapAccessSyncEvaluator mapAccessSyncEvaluator) {
      this._mapAccessSyncEvaluator = mapAccessSyncEvaluator;
      this._internalMap.set(new InternalRehashingMap(initialCapacity, loadFactor));
      this._keyClass = keyClass;
      this._valueClass = valueClass;
   }

   public DirtyReadHashMap(final Map<? extends T_Key, ? extends T_Value> map, final Class<T_Key> keyClass,
            final Class<T_Value> valueClass, final IMapAccessSyncEvaluator mapAccessSyncEvaluator) {
      this._mapAccessSyncEvaluator = mapAccessSyncEvaluator;
      this._internalMap.set(new InternalRehashingMap(map));
      this._keyClass = keyClass;
      this._valueClass = valueClass;
   }

   /**
    * Hook read by the table's hash and equals on every call; subclasses return true to key by
    * object identity.
    */
   protected boolean useIdentityHashCode() {
      return false;
   }

   /**
    * size, isEmpty, containsKey and containsValue read the current table with no stamp or lock,
    * even when synchronization is on.
    */
   @Override
   public int size() {
      return this._internalMap.get().size();
   }

   @Override
   public boolean isEmpty() {
      return this._internalMap.get().isEmpty();
   }

   @Override
   public boolean containsKey(final Object key) {
      return this._internalMap.get().containsKey(key);
   }

   @Override
   public boolean containsValue(final Object value) {
      return this._internalMap.get().containsValue(value);
   }

   @Override
   public T_Value get(final Object key) {
      // The optimistic read avoids blocking readers. The lookup is repeated under the read lock
      // only if another thread's write happened during it.
      if (this._mapAccessSyncEvaluator.syncMapAccess()) {
         long stamp = this._stampedLock.tryOptimisticRead();
         T_Value value = this._internalMap.get().get(key);
         // For example, if another thread's put swaps in a grown table during the lookup, validate
         // returns false and the lookup runs again on whichever table is installed by then.
         if (!this._stampedLock.validate(stamp) && this._computingThread != Thread.currentThread()) {
            stamp = this._stampedLock.readLock();
            try {
               value = this._internalMap.get().get(key);
            } finally {
               this._stampedLock.unlockRead(stamp);
            }
         }
         return value;
      } else {
         return this._internalMap.get().get(key);
      }
   }

   @Override
   public T_Value put(final T_Key key, final T_Value value) {
      // The exclusive lock covers the whole Trove call, including any growth and table swap it
      // triggers, so stamps taken meanwhile fail validation.
      if (this._mapAccessSyncEvaluator.syncMapAccess()) {
         long stamp = this._stampedLock.writeLock();
         try {
            return this._internalMap.get().put(key, value);
         } finally {
            this._stampedLock.unlockWrite(stamp);
         }
      } else {
         return this._internalMap.get().put(key, value);
      }
   }

   @Override
   public T_Value computeIfAbsent(final T_Key key, final Function<? super T_Key, ? extends T_Value> mappingFunction) {
      if (this._mapAccessSyncEvaluator.syncMapAccess()) {
         long stamp = this._stampedLock.writeLock();
         try {
            // Set only after the lock is held, so the recorded thread is always the lock owner
            // while the mapping function runs inside the call below.
            this._computingThread = Thread.currentThread();
            return this._internalMap.get().computeIfAbsent(key, mappingFunction);
         } finally {
            // Cleared before unlocking, also when the mapping function throws, so later reads on
            // this thread validate normally.
            this._computingThread = null;
            this._stampedLock.unlockWrite(stamp);
         }
      } else {
         return this._internalMap.get().computeIfAbsent(key, mappingFunction);
      }
   }

   @Override
   public T_Value remove(final Object key) {
      if (this._mapAccessSyncEvaluator.syncMapAccess()) {
         long stamp = this._stampedLock.writeLock();
         try {
            return this._internalMap.get().remove(key);
         } finally {
            this._stampedLock.unlockWrite(stamp);
         }
      } else {
         return this._internalMap.get().remove(key);
      }
   }

   @Override
   public void putAll(final Map<? extends T_Key, ? extends T_Value> m) {
      // Growing once up front lets the loop avoid repeated table swaps. The growth swaps the table,
      // so it takes the write lock like any other write; each put then takes the lock on its own.
      if (this._mapAccessSyncEvaluator.syncMapAccess()) {
         long stamp = this._stampedLock.writeLock();
         try {
            this._internalMap.get().ensureCapacity(m.size());
         } finally {
            this._stampedLock.unlockWrite(stamp);
         }
      } else {
         this._internalMap.get().ensureCapacity(m.size());
      }
      // Each entry is a separate locked put, so readers can see the map with only part of m
      // inserted.
      for (final Entry<? extends T_Key, ? extends T_Value> entry : m.entrySet()) {
         this.put(entry.getKey(), entry.getValue());
      }
   }

   @Override
   public void clear() {
      if (this._mapAccessSyncEvaluator.syncMapAccess()) {
         long stamp = this._stampedLock.writeLock();
         try {
            this._internalMap.get().clear();
         } finally {
            this._stampedLock.unlockWrite(stamp);
         }
      } else {
         this._internalMap.get().clear();
      }
   }

   @Override
   public Set<T_Key> keySet() {
      return new DirtyReadHashMapKeySet();
   }

   @Override
   public Collection<T_Value> values() {
      return new DirtyReadHashMapValueSet();
   }

   @Override
   public Set<Entry<T_Key, T_Value>> entrySet() {
      return new DirtyReadHashMapEntrySet();
   }

   /**
    * Read-only copy of one mapping taken from the table; later writes to the map do not change it.
    */
   protected class DirtyEntry implements Map.Entry<T_Key, T_Value> {
      private final T_Value _value;
      private final T_Key _key;


      public DirtyEntry(final T_Key key, final T_Value value) {
         this._key = key;
         this._value = value;
      }

      @Override
      public T_Key getKey() {
         return this._key;
      }

      @Override
      public T_Value getValue() {
         return this._value;
      }

      /**
       * The entry is detached from the table, so a write through it could not reach the map and is
       * refused.
       */
      @Override
      public T_Value setValue(final T_Value value) {
         throw new UnsupportedOperationException();
      }

      /**
       * Compares key and value with equals, as Map.Entry defines it.
       */
      @Override
      public boolean equals(final Object o) {
         if (!(o instanceof Map.Entry)) {
            return false;
         }
         final Map.Entry<?, ?> other = (Map.Entry<?, ?>) o;
         return Objects.equals(this._key, other.getKey()) && Objects.equals(this._value, other.getValue());
      }

      /**
       * XORs the key and value hashes, with null counting as 0, so it agrees with equals for
       * entries from any Map.
       */
      @Override
      public int hashCode() {
         return Objects.hashCode(this._key) ^ Objects.hashCode(this._value);
      }

   }

   /**
    * Binds to the arrays of the table that is current when the iterator is created.
    */
   protected final class EntrySetIterator extends DirtyReadMapIterator {
      public EntrySetIterator(final InternalRehashingMap internalMap) {
         super(internalMap.getInternalSet(), internalMap.getInternalValues());
      }
   }

   /**
    * Adapts the entry iterator to a view of one part of each entry; hasNext and remove pass
    * straight through.
    */
   protected abstract class WrappedEntrySetIterator<T_Element> implements Iterator<T_Element> {
      protected Iterator<Entry<T_Key, T_Value>> _wrappedIterator;


      public WrappedEntrySetIterator(final Iterator<Entry<T_Key, T_Value>> wrapped) {
         this._wrappedIterator = wrapped;
      }

      @Override
      public boolean hasNext() {
         return this._wrappedIterator.hasNext();
      }

      /**
       * The entry iterator's remove always throws UnsupportedOperationException, so key and value
       * iterators cannot remove either.
       */
      @Override
      public void remove() {
         this._wrappedIterator.remove();
      }
   }

   protected final class KeySetIterator extends WrappedEntrySetIterator<T_Key> {
      public KeySetIterator(final Iterator<Entry<T_Key, T_Value>> wrapped) {
         super(wrapped);
      }

      @Override
      public T_Key next() {
         return this._wrappedIterator.next().getKey();
      }
   }

   protected final class ValueSetIterator extends WrappedEntrySetIterator<T_Value> {
      public ValueSetIterator(final Iterator<Entry<T_Key, T_Value>> wrapped) {
         super(wrapped);
      }

      @Override
      public T_Value next() {
         return this._wrappedIterator.next().getValue();
      }
   }

   /**
    * Reports the map's live size, read apart from any iteration, so it can differ from the count
    * an iterator yields while writes run.
    */
   protected abstract class AbstractDirtyReadHashMapEntrySet<T> extends AbstractSet<T> {
      @Override
      public int size() {
         return DirtyReadHashMap.this.size();
      }
   }

   protected class DirtyReadHashMapEntrySet extends AbstractDirtyReadHashMapEntrySet<Entry<T_Key, T_Value>> {

      @Override
      public Iterator<Entry<T_Key, T_Value>> iterator() {
         return new EntrySetIterator(DirtyReadHashMap.this._internalMap.get());
      }

   }

   /**
    * Iterates through the entry set, but tests membership with the map's hash lookup instead of a
    * scan.
    */
   protected class DirtyReadHashMapKeySet extends AbstractDirtyReadHashMapEntrySet<T_Key> {

      @Override
      public Iterator<T_Key> iterator() {
         return new KeySetIterator(DirtyReadHashMap.this.entrySet().iterator());
      }

      @Override
      public boolean contains(final Object o) {
         return DirtyReadHashMap.this.containsKey(o);
      }

      @Override
      public boolean containsAll(final Collection<?> c) {
         // Stops at the first key not in the map; an empty collection gives true.
         for (final Object object : c) {
            if (!DirtyReadHashMap.this.containsKey(object)) {
               return false;
            }
         }
         return true;
      }
   }

   /**
    * Yields one value per occupied slot, duplicates included, in the same order as the entry set.
    */
   protected class DirtyReadHashMapValueSet extends AbstractDirtyReadHashMapEntrySet<T_Value> {
      @Override
      public Iterator<T_Value> iterator() {
         return new ValueSetIterator(DirtyReadHashMap.this.entrySet().iterator());
      }
   }


}
