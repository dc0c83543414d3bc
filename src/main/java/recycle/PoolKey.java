package recycle;

/**
 * A key of the grouped LRU map; released when the map already holds an equal key.
 */
public interface PoolKey {
    void release();
}
