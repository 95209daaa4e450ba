/*
 * Message type with a name string and an items list, both starting from preset defaults. A single
 * default instance is built and registered with cr3.k in the static initializer, before r can hand
 * it out. r maps operation codes to a marker byte, a schema object, a new instance, a jf3 or the
 * default instance.
 */
package unnamed;

import java.util.List;

public final class GeneratedLiteMessage extends cr3 implements fu3 {
    private static final GeneratedLiteMessage DEFAULT_INSTANCE;
    private int bitField0;
    private String name = "";
    private wr3 items = qu3.v;

    static {
        GeneratedLiteMessage instance = new GeneratedLiteMessage();
        DEFAULT_INSTANCE = instance;
        cr3.k(GeneratedLiteMessage.class, instance);
    }

    // Dispatches on the requested message operation
    @Override
    public final Object r(int method) {
        // Codes are shifted by one. For example, r(4) gives operation 3 and a fresh instance, r(6)
        // gives the shared default, and unhandled codes such as r(2) return null.
        int operation = method - 1;
        if (operation != 0) {
            if (operation != 2) {
                if (operation != 3) {
                    if (operation != 4) {
                        if (operation != 5) {
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new jf3(null);
                }
                return new GeneratedLiteMessage();
            }
            // The schema object receives the default instance and fl3.class inside this array.
            Object[] objects = {"", "", "", fl3.class};
            return new ru3(DEFAULT_INSTANCE, "", objects);
        }
        return (byte) 1;
    }

    public static GeneratedLiteMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final String getName() {
        return this.name;
    }

    public final List getItems() {
        return this.items;
    }
}
