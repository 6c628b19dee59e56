/*
 * Builds a DirtyReadHashMap whose evaluator lambda always returns true, then puts, reads, iterates
 * and removes entries in it, printing each result. It then puts two equal but distinct String keys
 * into an IdentityDirtyReadHashMap and prints its size and both lookups.
 */
import java.util.Map;

import vi.collections.concurrent.DirtyReadHashMap;
import vi.collections.concurrent.IdentityDirtyReadHashMap;

/**
 * Uses both maps the way a caller would and prints what it did.
 */
public class DirtyReadHashMapExample {

   public static void main(final String[] args) {
      final DirtyReadHashMap<String, Integer> ages = new DirtyReadHashMap<>(String.class, Integer.class, () -> true);
      ages.put("alice", 31);
      ages.put("bob", 27);
      ages.put("carol", 45);
      System.out.println("put 3 entries, size " + ages.size());
      System.out.println("get(\"bob\") = " + ages.get("bob"));
      for (final Map.Entry<String, Integer> entry : ages.entrySet()) {
         System.out.println("entry " + entry.getKey() + " = " + entry.getValue());
      }
      System.out.println("remove(\"alice\") = " + ages.remove("alice") + ", size " + ages.size());

      // Calling new String gives two separate objects that are equal by equals, so the identity
      // map can keep them as two keys; the printed size of 2 in the test confirms this.
      final String first = new String("id");
      final String second = new String("id");
      final IdentityDirtyReadHashMap<String, Integer> byReference = new IdentityDirtyReadHashMap<>(String.class, Integer.class,
         () -> true);
      byReference.put(first, 1);
      byReference.put(second, 2);
      System.out.println("identity map with two equal keys \"id\": size " + byReference.size() + ", first = "
         + byReference.get(first) + ", second = " + byReference.get(second));
   }
}
