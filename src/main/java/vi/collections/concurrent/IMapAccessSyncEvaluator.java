package vi.collections.concurrent;

/**
 * Interface for evaluating if Maps access must be synchronized or not
 */
@FunctionalInterface
public interface IMapAccessSyncEvaluator {
   /**
    * evaluate if a Map access must be synchronized or not
    * 
    * @return true if the Map access must be synchronized
    */
   boolean syncMapAccess();
}
