/*
 * Keys this map by object identity: keys hash by System.identityHashCode and match only by ==, so
 * two equal but distinct objects stay separate keys. Locking, table swapping and iteration are
 * inherited unchanged, and every constructor passes its arguments through.
 */
package vi.collections.concurrent;

import java.util.Map;

public class IdentityDirtyReadHashMap<T_Key, T_Value> extends DirtyReadHashMap<T_Key, T_Value> {

   public IdentityDirtyReadHashMap(Class<T_Key> keyClass, Class<T_Value> valueClass, IMapAccessSyncEvaluator mapAccessSyncEvaluator) {
      super(keyClass, valueClass, mapAccessSyncEvaluator);
   }

   public IdentityDirtyReadHashMap(int initialCapacity, Class<T_Key> keyClass, Class<T_Value> valueClass, IMapAccessSyncEvaluator mapAccessSyncEvaluator) {
      super(initialCapacity, keyClass, valueClass, mapAccessSyncEvaluator);
   }

   public IdentityDirtyReadHashMap(int initialCapacity, float loadFactor, Class<T_Key> keyClass, Class<T_Value> valueClass,
            IMapAccessSyncEvaluator mapAccessSyncEvaluator) {
      super(initialCapacity, loadFactor, keyClass, valueClass, mapAccessSyncEvaluator);
   }

   public IdentityDirtyReadHashMap(Map<? extends T_Key, ? extends T_Value> map, Class<T_Key> keyClass, Class<T_Value> valueClass,
            IMapAccessSyncEvaluator mapAccessSyncEvaluator) {
      super(map, keyClass, valueClass, mapAccessSyncEvaluator);
   }

   /**
    * Fixed at true, which keeps the hash and match rule constant for the map's life, as the
    * table's probing needs.
    */
   @Override
   protected boolean useIdentityHashCode() {
      return true;
   }

}
