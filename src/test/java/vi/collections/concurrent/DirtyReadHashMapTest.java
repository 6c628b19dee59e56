/*
 * JUnit tests that drive DirtyReadHashMap through the plain Map API. They cover basic operations
 * with the evaluator returning true and then false, growth from each constructor, the key, value
 * and entry views, and iterators that outlive a resize. They also check the operations the map
 * refuses, a ClassCastException from a raw-typed value, and a multithreaded run where a reader
 * must never see a key paired with the wrong value. The helpers numbered and drain build the
 * inputs and collect what an iterator yields.
 */
package vi.collections.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class DirtyReadHashMapTest {

   /**
    * Maps "k0" to "k{count-1}" to their own index, so numbered(3) gives k0=0, k1=1, k2=2; count 0
    * gives an empty map.
    */
   private static Map<String, Integer> numbered(final int count) {
      final Map<String, Integer> map = new HashMap<>();
      for (int i = 0; i < count; i++) {
         map.put("k" + i, i);
      }
      return map;
   }

   /**
    * Keeps every element, repeats included, in the order yielded, so comparing the list size with
    * the expected count exposes an element yielded twice.
    */
   private static <T_Element> List<T_Element> drain(final Iterator<T_Element> iterator) {
      final List<T_Element> elements = new ArrayList<>();
      while (iterator.hasNext()) {
         elements.add(iterator.next());
      }
      return elements;
   }

   @Test(timeout = 20000)
   public void mapOperationsWorkOnLockedAndDirectPath() {
      // Runs the same sequence once with the evaluator answering true and once with it answering
      // false, so both answers are exercised.
      for (final boolean sync : new boolean[] { true, false }) {
         final AtomicInteger computed = new AtomicInteger();
         final DirtyReadHashMap<String, Integer> map = new DirtyReadHashMap<>(String.class, Integer.class, () -> sync);
         assertTrue(map.isEmpty());
         assertNull(map.put("a", 1));
         assertEquals(Integer.valueOf(1), map.put("a", 2));
         assertEquals(Integer.valueOf(2), map.get("a"));
         assertTrue(map.containsKey("a"));
         assertFalse(map.containsKey("b"));
         assertTrue(map.containsValue(2));
         assertFalse(map.containsValue(1));
         // After this putAll the keys are a, k0, k1 and k2, which is why the size is 4.
         map.putAll(numbered(3));
         assertEquals(4, map.size());
         assertEquals(Integer.valueOf(2), map.get("k2"));
         // The counter shows the mapping function runs only once: the second call finds "c"
         // already present, returns 7 without calling it, and the counter stays at 1.
         assertEquals(Integer.valueOf(7), map.computeIfAbsent("c", key -> 7 + computed.getAndIncrement()));
         assertEquals(Integer.valueOf(7), map.computeIfAbsent("c", key -> 7 + computed.getAndIncrement()));
         assertEquals(1, computed.get());
         // The mapping function may read the map it fills.
         assertEquals(Integer.valueOf(12), map.computeIfAbsent("d", key -> map.get("c") + drain(map.keySet().iterator()).size()));
         // While "d" was computed the keys were a, k0, k1, k2 and c, so the value was 7 + 5 = 12;
         // removing "d" here, then "a", leaves k0, k1, k2 and c, which is the size of 4 checked
         // below.
         map.remove("d");
         assertEquals(Integer.valueOf(2), map.remove("a"));
         assertNull(map.remove("a"));
         assertNull(map.get("a"));
         assertEquals(4, map.size());
         map.clear();
         assertTrue(map.isEmpty());
         assertNull(map.get("c"));
      }
   }

   /**
    * Puts keys from start up to k1999, where start skips keys a constructor already loaded, then
    * removes every third key from k0 (0, 3, ..., 1998, which is 667 keys). It then checks that the
    * removed keys read null and the other 1333 keep their values.
    */
   private static void assertKeepsLiveEntriesThroughGrowth(final DirtyReadHashMap<String, Integer> map, final int start) {
      for (int i = start; i < 2000; i++) {
         map.put("k" + i, i);
      }
      for (int i = 0; i < 2000; i += 3) {
         assertEquals(Integer.valueOf(i), map.remove("k" + i));
      }
      assertEquals(2000 - 667, map.size());
      for (int i = 0; i < 2000; i++) {
         assertEquals(i % 3 == 0 ? null : Integer.valueOf(i), map.get("k" + i));
      }
   }

   /**
    * Covers the no-capacity constructor, the one given an int, the one given an int and a float,
    * and the copy constructor; the copy already holds k0 to k49, so the fill starts at 50.
    */
   @Test
   public void growthAndShrinkingKeepEveryLiveEntryThroughEachConstructor() {
      final IMapAccessSyncEvaluator sync = () -> true;
      assertKeepsLiveEntriesThroughGrowth(new DirtyReadHashMap<>(String.class, Integer.class, sync), 0);
      assertKeepsLiveEntriesThroughGrowth(new DirtyReadHashMap<>(4, String.class, Integer.class, sync), 0);
      assertKeepsLiveEntriesThroughGrowth(new DirtyReadHashMap<>(4, 0.9f, String.class, Integer.class, sync), 0);
      assertKeepsLiveEntriesThroughGrowth(new DirtyReadHashMap<>(numbered(50), String.class, Integer.class, sync), 50);
   }

   @Test
   public void viewsYieldEachLiveEntryOnce() {
      // The copy holds 40 entries; removing k7 and k8 leaves 38, and the expected map mirrors both
      // removals.
      final DirtyReadHashMap<String, Integer> map = new DirtyReadHashMap<>(numbered(40), String.class, Integer.class, () -> false);
      map.remove("k7");
      map.remove("k8");
      final Map<String, Integer> expected = numbered(40);
      expected.remove("k7");
      expected.remove("k8");

      // A repeated key would collapse inside seen but still raise entries.size(), so the two
      // checks together demand each live entry exactly once.
      final List<Entry<String, Integer>> entries = drain(map.entrySet().iterator());
      final Map<String, Integer> seen = new HashMap<>();
      for (final Entry<String, Integer> entry : entries) {
         seen.put(entry.getKey(), entry.getValue());
      }
      assertEquals(38, entries.size());
      assertEquals(expected, seen);

      final List<String> keys = drain(map.keySet().iterator());
      assertEquals(38, keys.size());
      assertEquals(expected.keySet(), new HashSet<>(keys));

      final List<Integer> values = drain(map.values().iterator());
      // Values are sorted before comparing because nothing fixes the order in which the view
      // yields them.
      Collections.sort(values);
      final List<Integer> expectedValues = new ArrayList<>(expected.values());
      Collections.sort(expectedValues);
      assertEquals(expectedValues, values);

      assertTrue(map.keySet().contains("k1"));
      assertFalse(map.keySet().contains("k7"));
      // An empty collection makes containsAll true with nothing to check.
      assertTrue(map.keySet().containsAll(Collections.emptyList()));
      assertTrue(map.keySet().containsAll(Arrays.asList("k1", "k2")));
      assertFalse(map.keySet().containsAll(Arrays.asList("k1", "k7")));
      assertEquals(38, map.entrySet().size());
   }

   @Test
   public void hasNextCalledTwiceSkipsNothing() {
      final DirtyReadHashMap<String, Integer> map = new DirtyReadHashMap<>(numbered(10), String.class, Integer.class, () -> true);
      final Iterator<String> iterator = map.keySet().iterator();
      int count = 0;
      // If hasNext advanced the cursor, the second call would skip an element and the count would
      // fall below 10.
      while (iterator.hasNext() && iterator.hasNext()) {
         iterator.next();
         count++;
      }
      assertEquals(10, count);
   }

   @Test
   public void iteratorMadeBeforeGrowthKeepsReadingTheOldTable() {
      final DirtyReadHashMap<String, Integer> map = new DirtyReadHashMap<>(String.class, Integer.class, () -> true);
      map.put("a", 1);
      map.put("b", 2);
      // The iterator is taken while only a and b exist; the 500 puts that follow force growth, and
      // the removal of a happens after that.
      final Iterator<Entry<String, Integer>> iterator = map.entrySet().iterator();
      map.putAll(numbered(500));
      map.remove("a");
      final Map<String, Integer> seen = new HashMap<>();
      for (final Entry<String, Integer> entry : drain(iterator)) {
         seen.put(entry.getKey(), entry.getValue());
      }
      final Map<String, Integer> old = new HashMap<>();
      old.put("a", 1);
      old.put("b", 2);
      // The old iterator still yields exactly a=1 and b=2, including the removed a, so it keeps
      // walking the table it captured rather than the grown one.
      assertEquals(old, seen);
      // A fresh iterator sees 2 + 500 - 1 = 501 entries.
      assertEquals(501, drain(map.entrySet().iterator()).size());
   }

   @Test
   public void refusalsAndErrors() {
      final DirtyReadHashMap<String, Integer> map = new DirtyReadHashMap<>(String.class, Integer.class, () -> true);
      map.put("a", 1);
      // Both iterators are tried on a one-entry map: remove is refused, then after the single next
      // the iterator is exhausted and a further next throws.
      for (final Iterator<?> iterator : Arrays.asList(map.entrySet().iterator(), map.keySet().iterator())) {
         iterator.next();
         try {
            iterator.remove();
            fail("remove");
         } catch (final UnsupportedOperationException expected) {
            // refused
         }
         assertFalse(iterator.hasNext());
         try {
            iterator.next();
            fail("next past the end");
         } catch (final NoSuchElementException expected) {
            // exhausted
         }
      }
      try {
         map.entrySet().iterator().next().setValue(2);
         fail("setValue");
      } catch (final UnsupportedOperationException expected) {
         // refused
      }
      // The refused setValue left the stored value unchanged.
      assertEquals(Integer.valueOf(1), map.get("a"));
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   @Test(expected = ClassCastException.class)
   public void iterationRefusesAValueOfAnotherClass() {
      // The raw type lets a String value reach a map built for Integer values; the test passes if
      // any of these three calls throws ClassCastException.
      final DirtyReadHashMap raw = new DirtyReadHashMap(String.class, Integer.class, () -> false);
      raw.put("a", "not a number");
      raw.entrySet().iterator().next();
   }

   @Test
   public void concurrentWritersAndReaderSeeMatchingPairs() throws Exception {
      final DirtyReadHashMap<Integer, Integer> map = new DirtyReadHashMap<>(Integer.class, Integer.class, () -> true);
      final int writers = 3;
      final int perWriter = 3000;
      final List<Thread> threads = new ArrayList<>();
      for (int w = 0; w < writers; w++) {
         // Writer w owns keys w * 3000 to w * 3000 + 2999, so the three writers fill 0 to 8999
         // without overlap.
         final int base = w * perWriter;
         threads.add(new Thread(() -> {
            final Map<Integer, Integer> chunk = new HashMap<>();
            for (int i = base; i < base + perWriter; i++) {
               // Writer 0 sends its keys in batches of 50 through putAll, while the other writers
               // use single puts.
               if (base == 0) {
                  // One writer grows the table through putAll while the others put.
                  chunk.put(i, 2 * i);
                  if (chunk.size() == 50) {
                     map.putAll(chunk);
                     chunk.clear();
                  }
               } else {
                  map.put(i, 2 * i);
               }
               // Each writer also adds and then removes a negative key, which never clashes with
               // the positive keys, so none remain after the joins and the final size is exactly
               // 9000.
               map.put(-i - 1, 2 * (-i - 1));
               map.remove(-i - 1);
            }
         }));
      }
      final AtomicReference<String> mismatch = new AtomicReference<>();
      final Thread reader = new Thread(() -> {
         for (int round = 0; round < 200 && mismatch.get() == null; round++) {
            for (final Entry<Integer, Integer> entry : map.entrySet()) {
               // Every value written is twice its key, so a null value or any other value means
               // the reader saw a mismatched pair.
               if (entry.getValue() == null || entry.getValue() != 2 * entry.getKey()) {
                  mismatch.set(entry.getKey() + "=" + entry.getValue());
               }
            }
            // A point read of key round * 7, up to 1393, must be either absent or exactly twice
            // that key.
            final Integer value = map.get(round * 7);
            if (value != null && value != round * 14) {
               mismatch.set(round * 7 + "=" + value);
            }
         }
      });
      // The reader starts together with the writers, so its reads overlap their puts, removals and
      // growth.
      threads.add(reader);
      for (final Thread thread : threads) {
         thread.start();
      }
      for (final Thread thread : threads) {
         thread.join();
      }
      assertNull(mismatch.get());
      assertEquals(writers * perWriter, map.size());
      for (int i = 0; i < writers * perWriter; i++) {
         assertEquals(Integer.valueOf(2 * i), map.get(i));
      }
   }
}
