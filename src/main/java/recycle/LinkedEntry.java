package recycle;

import java.util.ArrayList;

/**
 * A group of the grouped LRU map: its key, its values and its place in the circular list.
 */
public final class LinkedEntry {
    public final Object key;
    public LinkedEntry prev = this;
    public LinkedEntry next = this;
    public ArrayList values;

    public LinkedEntry(Object key) {
        this.key = key;
    }
}
