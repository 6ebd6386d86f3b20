// Stand-in for the absent string decoder of the obfuscated build. Every argument its callers
// pass is a hidden string, left "" in the first commit; by the project's rule none is decoded,
// so this hands its argument back as it is.
package es.zensavia.transport.util;

/**
 * Package-private and final, so only classes in this same package can call it, and none can extend
 * it.
 */
final class i$f {

    /**
     * Returns the very reference it receives: a null argument comes back as null, and no new
     * string is built.
     */
    static String B(String text) {
        return text;
    }
}
