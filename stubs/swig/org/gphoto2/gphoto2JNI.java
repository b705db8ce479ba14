// Stand-in for the gphoto2 SWIG binding's JNI class. There is no native side: the stand-in's
// "native memory" is this table of Java objects keyed by made-up addresses, which the SWIG pointer
// and proxy classes carry as their cPtr. A pointer-to-pointer cell holds the address (Long) of its
// target; other cells hold the value itself (String, byte[], Long, a widget, a list ...).
package swig.org.gphoto2;

import java.util.HashMap;
import java.util.Map;

public class gphoto2JNI {
    private static final Map<Long, Object> MEMORY = new HashMap<Long, Object>();
    private static long next;

    static synchronized long alloc(Object value) {
        next += 8;
        MEMORY.put(next, value);
        return next;
    }

    static synchronized Object peek(long address) {
        return MEMORY.get(address);
    }

    static synchronized void poke(long address, Object value) {
        MEMORY.put(address, value);
    }

    static synchronized void free(long address) {
        MEMORY.remove(address);
    }

    public static long dereference_p__unsigned_long(long cPtr) {
        return (Long) peek(cPtr);
    }
}
