/*
 * Tests that IdentityDirtyReadHashMap matches keys by reference, not by equals. Two equal but
 * distinct Strings occupy separate entries, and a third equal String finds neither. This still
 * holds after 500 more puts, and it also holds for a map copied from a HashMap.
 */
package vi.collections.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IdentityDirtyReadHashMapTest {

   @Test
   public void equalButDistinctKeysStaySeparateAlsoAfterGrowth() {
      final String first = new String("key");
      final String second = new String("key");
      final IdentityDirtyReadHashMap<String, Integer> map = new IdentityDirtyReadHashMap<>(String.class, Integer.class, () -> true);
      map.put(first, 1);
      map.put(second, 2);
      assertEquals(2, map.size());
      assertNull(map.get("key"));
      assertFalse(map.keySet().contains(new String("key")));
      // Each filler is a new object, so all 500 become separate keys: 2 + 500 = 502.
      for (int i = 0; i < 500; i++) {
         map.put(new String("filler"), i);
      }
      assertEquals(502, map.size());
      assertEquals(Integer.valueOf(1), map.get(first));
      assertEquals(Integer.valueOf(2), map.get(second));
      assertTrue(map.keySet().contains(second));
      assertEquals(Integer.valueOf(1), map.remove(first));
      assertNull(map.get(first));
      assertEquals(Integer.valueOf(2), map.get(second));
   }

   @Test
   public void copyFromAnotherMapFindsKeysByReferenceOnly() {
      final String key = new String("key");
      final Map<String, Integer> source = new HashMap<>();
      source.put(key, 1);
      // The copy keeps the source's key object, so get(key) finds it, a new equal String misses,
      // and putting one adds a second entry.
      final IdentityDirtyReadHashMap<String, Integer> map = new IdentityDirtyReadHashMap<>(source, String.class, Integer.class, () -> false);
      assertEquals(Integer.valueOf(1), map.get(key));
      assertNull(map.get(new String("key")));
      map.put(new String("key"), 2);
      assertEquals(2, map.size());
      assertEquals(Integer.valueOf(1), map.get(key));
   }
}
