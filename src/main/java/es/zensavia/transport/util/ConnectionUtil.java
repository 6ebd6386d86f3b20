/*
 * Checks that a connection can be opened for a given address, closing it straight away. A failed
 * attempt is classified from its exception message, and two recognised cases are tolerated with an
 * info log. Each helper call is routed through a call site built once by the local bootstrap
 * method and cached, together with any linkage error, in a shared slot array. Slot 1 holds the
 * bootstrap handle that the other slots need to build their sites.
 */
package es.zensavia.transport.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to create Connection
 *
 */
public class ConnectionUtil {
    private static final Logger log = LoggerFactory.getLogger(ConnectionUtil.class);

    /**
     * Create a connection ensuring validation
     *
     * @param connectionAdr Connection address
     */
    public static void checkConnection(String connectionAdr) throws SQLException {
        log.info(c$h$a.G(""));
        try {
            // The connection is only opened to prove it can be, so it is closed at once; success
            // means the method returns with nothing thrown.
            openConnection(connectionAdr).close();
        } catch (SQLException e) {
            // The exception's message is turned into an int key so that the switch can pick one of
            // the recognised failure kinds.
            String message = exceptionMessage(e);
            switch (stateCode(message)) {
                case 46044974:
                    // A match counts this failure as acceptable, so it is only logged at info
                    // level and the break lets the method return normally.
                    if (matchesPrimary(message, c$h$a.G(""))){
                        log.info(c$h$a.G(""), describe(e));
                        break;
                    } else {
                        // Any other failure with this key is logged and rethrown, with the
                        // original SQLException kept as the cause.
                        log.error(c$h$a.G(""), e);
                        throw new SQLException(c$h$a.G(""), e);
                    }
                case 83522082:
                    if (matchesSecondary(message, c$h$a.G(""))){
                        log.info(c$h$a.G(""), describe(e));
                        break;
                    } else {
                        log.error(c$h$a.G(""), e);
                        throw new SQLException(c$h$a.G(""), e);
                    }
                // Unrecognised keys always fail, wrapping the original exception.
                default:
                    log.error(c$h$a.G(""), e);
                    throw new SQLException(c$h$a.G(""), e);
            }
        }
    }

    // Decodes an encoded method reference and binds it to a constant call site
    private static Object bootstrap(Object lookup, Object name, Object type, Object data) {
        CallSite site;
        try {
            MethodHandle handle = null;
            char[] chars = null;
            int[] key = null;
            int mix0 = 0;
            int mix1 = 0;
            int mix2 = 0;
            int mix3 = 0;
            char[] keyChars;
            // The name may arrive as a char array or a String; a failed cast falls back to the
            // String form.
            try {
                keyChars = (char[]) name;
            } catch (Exception notChars) {
                keyChars = ((String) name).toCharArray();
            }
            // Builds four 32-bit key words from the first eight chars, each pair low char first,
            // so the name needs at least eight chars or the lookup fails.
            key = new int[4];
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            try {
                chars = (char[]) data;
            } catch (Exception notChars) {
                chars = ((String) data).toCharArray();
            }
            // Every 8 chars, 48 more mixing rounds run on the four accumulators, which carry over
            // from block to block and wrap on int overflow.
            for (int index = 0; index < chars.length; ++index) {
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; ++round) {
                        mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[round % 4] + round);
                        mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[round % 4] + round);
                        mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[round % 4] + round);
                        mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[round % 4] + round);
                    }

                }

                // Each position within a block of 8 is XORed with the low 16 bits of one
                // accumulator, taken either whole or shifted right by 16.
                switch (index % 8) {
                    case 0:
                    case 4:
                        chars[index] = ((char) (mix1 >> 16 ^ chars[index]));
                        break;
                    case 1:
                    case 5:
                        chars[index] = ((char) (mix0 ^ chars[index]));
                        break;
                    case 2:
                    case 6:
                        chars[index] = ((char) (mix2 >> 16 ^ chars[index]));
                        break;
                    case 3:
                    case 7:
                        chars[index] = ((char) (mix3 ^ chars[index]));
                        break;
                }
            }
            // The transformed chars are laid out as: kind at 0, owner name length n at 1, owner
            // name from 2, method name length m at n+2, method name from n+3, and the descriptor
            // for the rest. For example, n=5 and m=3 in 20 chars give the descriptor from 11 with
            // length 9.
            Class owner = Class.forName(new String(chars, 2, chars[1]));
            // A kind of 184 selects a static lookup, and any other value a virtual one.
            switch (chars[0]) {
                case 184:
                    handle = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + (chars[chars[1] + 2]) + 3, chars.length - ((chars[1] + (chars[chars[1] + 2])) + 3)), ConnectionUtil.class.getClassLoader()));
                    break;
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + (chars[chars[1] + 2]) + 3, chars.length - ((chars[1] + (chars[chars[1] + 2])) + 3)), ConnectionUtil.class.getClassLoader()));
            }
            // asType adapts the found handle to the type the caller asked for, and throws if it
            // cannot be converted.
            site = new ConstantCallSite(handle.asType((MethodType) type));
        } catch (Exception ex) {
            // Every failure, including a bad cast or a short name, becomes a BootstrapMethodError
            // without the original cause.
            throw new BootstrapMethodError();
        }

        return site;
    }

    private static Connection openConnection(Object arg0) throws SQLException {
        // Slot 0 is linked on first use; if threads race, keep returns whichever entry was stored
        // first.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", connectionType(), ""),
                        null);
            } catch (LinkageError failure) {
                // A linkage failure is cached, so every later call rethrows the same error without
                // retrying.
                linked = Linkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the exact call shape, an Object argument and a Connection result,
            // matching connectionType; changing the cast or the argument type would throw
            // WrongMethodTypeException.
            return (Connection) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            // pass rethrows checked exceptions such as SQLException unchanged, which the throws
            // clause declares.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle itself, shared by every other slot.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConnectionUtil.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflective lookup failures are converted to the matching LinkageError before
                // being cached.
                linked = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The four Object parameters are lookup, name, requested type and data, in the order
     * Linkage.site passes them.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType connectionType() {
        return MethodType.methodType(Connection.class, Object.class);
    }

    private static String exceptionMessage(Object arg0) {
        // Slot 2 follows the same link, cache and rethrow steps as slot 0, with a String result.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, Object.class);
    }

    private static int stateCode(Object arg0) {
        // Slot 3 returns an int, so the cast must stay a primitive int for invokeExact to match
        // intType.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""),
                        null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intType() {
        return MethodType.methodType(int.class, Object.class);
    }

    private static boolean matchesPrimary(Object arg0, Object arg1) {
        // Slots 4 and 5 share booleanType but keep separate call sites, because each site is built
        // from its own arguments.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""),
                        null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(4, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType booleanType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static boolean matchesSecondary(Object arg0, Object arg1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""),
                        null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String describe(Object arg0) {
        // Slot 6 has the same String shape as slot 2 but is linked on its own.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, cached per slot together with any linkage failure
    private static final class Linkage {

        /**
         * One cell per slot index 0 to 6; a null cell means the slot has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;

        /**
         * When set, get throws this error instead of returning value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet only installs the entry if the cell is still empty, so the first
            // result wins and later ones are discarded.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object made = handle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; the site's target must have exactly
                // that type, or invokeExact in the callers would fail.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error thrown) {
                // Errors pass through unchanged, while any other throwable is wrapped as a
                // BootstrapMethodError with its cause kept.
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                // The handle must take a Lookup first and at least one more argument, or linking
                // fails.
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The handle's result goes through identity on the class in arguments[2], which
                // converts it to that class or throws.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            // A LinkageError cause is returned as is, without wrapping.
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            // IncompatibleClassChangeError is the default; later checks replace it for access,
            // missing-method and missing-field failures, so a NoSuchMethodException becomes a
            // NoSuchMethodError.
            LinkageError failure = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                failure = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(reflective.getMessage());
            }
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // exception itself.
            failure.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
