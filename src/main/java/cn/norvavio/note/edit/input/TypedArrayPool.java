package cn.norvavio.note.edit.input;

import java.lang.reflect.Array;

/**
 * Caches one empty array per component type, so callers can reuse
 * zero-length typed arrays instead of allocating new ones.
 */
public class TypedArrayPool {
    private static Object[] emptyArray = new Object[0];
    private static Object[] arrayCache = new Object[73];

    private TypedArrayPool() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] obtainArray(Class<T> type) {
        // Object has its own shared empty array and never uses the cache slots.
        if (type == Object.class) {
            return (T[]) emptyArray;
        }
        // The slot comes from the identity hash: divided by 8, sign bit cleared, then modulo 73,
        // giving 0..72. Types that share a slot replace each other's entry, and the evicted type
        // gets a new array on its next call.
        int index = (((System.identityHashCode(type) / 8) & 0x7FFFFFFF) % 73);

        Object result = arrayCache[index];
        if (result == null || result.getClass().getComponentType() != type) {
            result = Array.newInstance(type, 0);
            arrayCache[index] = result;
        }
        return (T[]) result;
    }

}
