package app.util;

import android.view.ViewGroup;

/**
 * A fixed-size pool of objects backed by an array.
 */
public class ObjectPool {

    /**
     * Holds an Object[] when built with a size, and acquire and release cast it that way.
     */
    public final Object items;
    public int size;

    public ObjectPool(final int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.items = new Object[maxSize];
    }

    public ObjectPool(final ViewGroup items) {
        this.items = items;
    }

    /**
     * Acquires an object from the pool. If the pool doesn't have any objects
     * available this method returns {@code null}, it does not create
     * new instances on demand.
     */
    public Object acquire() {
        if (this.size > 0) {
            final Object[] items = (Object[]) this.items;
            // Last in, first out: the most recently released object comes back first.
            final Object object = items[this.size - 1];
            // Clearing the slot drops the pool's reference to the handed-out object.
            items[this.size - 1] = null;
            --this.size;
            return object;
        }
        return null;
    }

    /**
     * Releases a used object and puts it back into the pool making it
     * available to acquires.
     *
     * @param object the object to be released
     * @return {@code true} if the object was successfully added to the pool,
     *         {@code false} if the pool is full
     */
    public boolean release(final Object object) {
        boolean contains = false;
        // The identity check covers the occupied slots only. Releasing the same object twice
        // throws rather than storing a duplicate.
        for (int i = 0; i < this.size; ++i) {
            if (((Object[]) this.items)[i] == object) {
                contains = true;
                break;
            }
        }
        if (contains) {
            throw new IllegalStateException("Already in the pool!");
        }
        // When the pool is full, the object is not stored and false is returned.
        if (this.size < ((Object[]) this.items).length) {
            ((Object[]) this.items)[this.size] = object;
            ++this.size;
            return true;
        }
        return false;
    }
}
