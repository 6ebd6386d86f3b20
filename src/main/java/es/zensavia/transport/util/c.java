/*
 * Builds transport request text: XML strings made with DOM and a Transformer from request values
 * or from a map of header entries, formatted request lines, random UUID strings, message digests,
 * and a two-characters-per-byte text form of byte arrays. Builder, transformer, format, digest and
 * UUID steps are not called directly; each goes through a private helper. On first use each helper
 * links a call site through the bootstrap method and caches it in its own Linkage slot, then calls
 * the site's target with invokeExact. Linkage.cells has 26 slots, indexes 0 through 25, and each
 * slot is written at most once, so a linked site or a linking failure stays fixed for the life of
 * the class. The nibble table itself comes from slot 0 while the class is being initialized.
 */
package es.zensavia.transport.util;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Has only static members; callers choose among the public a and b overloads by their parameter
 * lists.
 */
public final class c {

    /**
     * b(byte[]) reads indexes 0 through 15, so this table must hold at least 16 chars. It is built
     * in the static initializer by calling the slot-0 site with the value from c$h$a.G, so a
     * failure there stops initialization of c, and any later use of the class fails with
     * NoClassDefFoundError.
     */
    private static final char[] NIBBLE_CHARS = (char[]) loadNibbleChars(c$h$a.G(""));

    /**
     * The caller's value and a second value from c$h$a.G go into a two-element array in that
     * order, and the slot-2 target's result is returned unchanged.
     */
    public static String a(final String sourceEol) {
        return formatMessage(c$h$a.G(""), new Object[]{sourceEol, c$h$a.G("")});
    }

    public static String a(final String eol, final String url, final boolean sendProxyAuth) throws ParserConfigurationException, TransformerException {

        // Each object is the argument of the next helper, so these three steps must stay in this
        // order.
        final DocumentBuilderFactory builderFactory = newDocumentBuilderFactory();
        final DocumentBuilder docBuilder = newDocumentBuilder(builderFactory);
        final Document xml = newDocument(docBuilder);

        // The root is appended first, so the document has a single root and every later element
        // hangs under it.
        final Element rootNode = xml.createElement(i$f.B(""));
        xml.appendChild(rootNode);

        // Children are appended in the order url, eol, then a fixed value, and the serialized
        // output keeps that order.
        final Element value1 = xml.createElement(i$f.B(""));
        value1.appendChild(xml.createTextNode(url));
        rootNode.appendChild(value1);

        final Element value2 = xml.createElement(i$f.B(""));
        value2.appendChild(xml.createTextNode(eol));
        rootNode.appendChild(value2);

        final Element value3 = xml.createElement(i$f.B(""));
        // The third child's text comes from i$f.B and does not depend on any argument.
        value3.appendChild(xml.createTextNode(i$f.B("")));
        rootNode.appendChild(value3);

        // Serialized characters collect in memory. StreamResult wraps the writer so the transform
        // writes there, and the text is read back afterwards.
        final StringWriter xmlWriter = new StringWriter();

        final StreamResult output = new StreamResult(xmlWriter);
        final TransformerFactory transformerFactory = newTransformerFactory();
        final Transformer transformer = newTransformer(transformerFactory);
        // Transformer, source and result are passed in this order to a helper that declares three
        // Object parameters, matching voidMethodType exactly.
        transform(transformer, new DOMSource(xml), output);

        return writerToString(xmlWriter);
    }

    /**
     * Produces one request string from five values after an optional prefix is removed from the
     * mime value.
     */
    public static String a(final String verb, final String url, final String agent, final String headers, final String mime) {

        String newMime;

        // When mime starts with the constant P, the first occurrence of P is at index 0, so
        // substringAfter returns exactly the rest. A mime of P followed by R becomes R, and any
        // other mime is kept whole.
        if (startsWith(mime, i$f.B(""))) {
            newMime = StringUtils.substringAfter(mime, i$f.B(""));
        } else {
            newMime = mime;
        }

        // The five values go to the slot-11 target in the fixed order verb, url, agent, headers,
        // newMime.
        return formatRequest(i$f.B(""), new Object[]{verb, url, agent, headers, newMime});
    }

    /**
     * Serializes a map of named entries into XML, with each inner map turned into attributes.
     */
    public static String a(final Map<String, Map<String, String>> customHeaders, final boolean requireAuth) throws ParserConfigurationException, TransformerException {

        // Slots 12 to 14 are separate from the slots the other XML method uses, so the two methods
        // link and fail independently.
        final DocumentBuilderFactory builderFactory = newMapDocumentBuilderFactory();
        final DocumentBuilder docBuilder = newMapDocumentBuilder(builderFactory);
        final Document xml = newMapDocument(docBuilder);

        final Element rootNode = xml.createElement(c$h$a.G(""));
        xml.appendChild(rootNode);

        Element entryNode;

        // One element is created for each outer key, in the map's iteration order. A LinkedHashMap
        // keeps insertion order, while a HashMap gives no set order.
        for (Map.Entry<String, Map<String, String>> headerEntry : customHeaders.entrySet()) {

            entryNode = xml.createElement(c$h$a.G(""));
            // The outer key becomes the element's text, not its tag name.
            entryNode.appendChild(xml.createTextNode(headerEntry.getKey()));

            rootNode.appendChild(entryNode);

            // Each inner entry becomes an attribute, so {"A" -> {"k" -> "v"}} yields one element
            // with text A and attribute k="v". An empty inner map leaves the element with no
            // attributes. A null inner map throws NullPointerException at isEmpty. A key that is
            // not a legal XML name makes setAttribute throw DOMException.
            if (!headerEntry.getValue().isEmpty()) {
                for (Map.Entry<String, String> property : headerEntry.getValue().entrySet()) {
                    entryNode.setAttribute(property.getKey(), property.getValue());
                }
            }
        }

        // This trailing element with fixed text is added after all entries. An empty map therefore
        // produces a root holding only this child.
        final Element lastNode = xml.createElement(c$h$a.G(""));
        lastNode.appendChild(xml.createTextNode(c$h$a.G("")));
        rootNode.appendChild(lastNode);

        final StringWriter xmlWriter = new StringWriter();

        final StreamResult output = new StreamResult(xmlWriter);
        final TransformerFactory transformerFactory = newMapTransformerFactory();
        final Transformer transformer = newMapTransformer(transformerFactory);
        // Both output properties must be set before transformMap runs to affect the output. They
        // use distinct slots, 15 and 18, even though both share voidMethodType.
        setOutputProperty(transformer, c$h$a.G(""), c$h$a.G(""));
        setNextOutputProperty(transformer, c$h$a.G(""), c$h$a.G(""));
        transformMap(transformer, new DOMSource(xml), output);

        // The writer's text is read through slot 20, separate from slot 9 in the other XML method.
        return mapWriterToString(xmlWriter);
    }

    /**
     * A UUID from the slot-22 target becomes text through the slot-21 target.
     */
    public static String a() {
        return uuidToString(randomUuid());
    }

    /**
     * getDigest receives a fixed name from c$h$a.G, and the digest target's Object result is cast
     * to byte[]. A target returning anything else throws ClassCastException. Checked exceptions
     * from the targets arrive unchanged through Linkage.pass.
     */
    public static byte[] a(byte[] data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return (byte[]) digest(getDigest(c$h$a.G("")), data);
    }

    /**
     * Turns each byte into two table chars, high nibble first, so the output is always twice the
     * input length. An empty array gives an empty string, and null throws NullPointerException.
     */
    public static String b(final byte[] byteArray) {

        // The shift doubles the length. For an array longer than 2^30 elements it overflows to a
        // negative size, and the allocation throws NegativeArraySizeException.
        final char[] result = new char[byteArray.length << 1];

        int theByte, i;

        for (i = 0; i < byteArray.length; i++) {

            // Masking makes negative bytes 0..255. Without it, byte -1 would shift to a huge index
            // instead of 15.
            theByte = byteArray[i] & 0xff;

            // The even slot takes the high nibble and the odd slot the low one. For byte 0x3C at i
            // = 1, result[2] = NIBBLE_CHARS[3] and result[3] = NIBBLE_CHARS[12].
            result[i << 1] = NIBBLE_CHARS[theByte >>> 4];
            result[(i << 1) + 1] = NIBBLE_CHARS[theByte & 0xf];
        }

        return new String(result);
    }

    /**
     * Three values are passed to the slot-25 target in this order, the last one fixed by c$h$a.G.
     */
    public static String a(final String contentType, final String queryString) {
        return formatPair(c$h$a.G(""), new Object[] {contentType, queryString, c$h$a.G("")});
    }

    /**
     * Returns the value from i$f.B as is, with no linking through Linkage.
     */
    public static String b() {
        return i$f.B("");
    }

    // Decodes the site descriptor with a key taken from the site name and binds the described method.
    private static Object bootstrap(final Object lookup, final Object name, final Object type, final Object info) {
        // state is set to 2 right away. If any exception reaches the outer catch, continue finds
        // state non-zero and leaves the loop for the BootstrapMethodError throw. Only success
        // returns from inside the loop.
        int state = 0;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                // The first pass casts name to char[]. If that cast fails, as it does for a
                // String, continue reaches the nameTry != 0 branch, which uses toCharArray. Any
                // other type fails in that branch and ends as BootstrapMethodError.
                int nameTry = 0;
                char[] nameChars;
                while (true) {
                    if (nameTry != 0) {
                        nameChars = ((String) name).toCharArray();
                        break;
                    }
                    try {
                        nameTry = 2;
                        nameChars = (char[]) name;
                    } catch (Exception e) {
                        continue;
                    }
                    break;
                }
                // The first eight name chars pack two to an int, the higher index in the top 16
                // bits. Chars 0x41 at index 0 and 0x42 at index 1 give key[0] = 0x00420041. A name
                // shorter than eight chars throws ArrayIndexOutOfBoundsException and ends as
                // BootstrapMethodError.
                key[0] = (nameChars[1] << 16) | nameChars[0];
                key[1] = (nameChars[3] << 16) | nameChars[2];
                key[2] = (nameChars[5] << 16) | nameChars[4];
                key[3] = (nameChars[7] << 16) | nameChars[6];
                // Uses the same two-pass conversion as for name. infoTry += 2 makes the counter
                // non-zero just as nameTry = 2 does.
                int infoTry = 0;
                char[] chars;
                while (true) {
                    if (infoTry != 0) {
                        chars = ((String) info).toCharArray();
                        break;
                    }
                    try {
                        infoTry += 2;
                        chars = (char[]) info;
                    } catch (Exception e) {
                        continue;
                    }
                    break;
                }
                // Decoding happens in place. When info is a char[], the caller's array is
                // overwritten. A String is copied by toCharArray and stays unchanged.
                int length = chars.length;
                for (int i = 0; i < length; i++) {
                    // Before every block of eight chars, 48 rounds advance the four accumulators,
                    // each round adding key[round % 4] + round. The accumulators carry across
                    // blocks, so every block depends on all earlier ones and chars must be
                    // processed from index 0 upward.
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use the upper half of mixA, 1 and 5 the lower half of
                    // mixB, 2 and 6 the upper half of mixC, and 3 and 7 the lower half of mixD.
                    // The char cast keeps only the low 16 bits, dropping any sign bits from >>.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (chars[i] ^ mixA >> 16);
                            break;
                        case 1:
                            chars[i] = (char) (chars[i] ^ mixB);
                            break;
                        case 2:
                            chars[i] = (char) (chars[i] ^ mixC >> 16);
                            break;
                        case 3:
                            chars[i] = (char) (chars[i] ^ mixD);
                            break;
                        case 4:
                            chars[i] = (char) (chars[i] ^ mixA >> 16);
                            break;
                        case 5:
                            chars[i] = (char) (chars[i] ^ mixB);
                            break;
                        case 6:
                            chars[i] = (char) (chars[i] ^ mixC >> 16);
                            break;
                        case 7:
                            chars[i] = (char) (chars[i] ^ mixD);
                            break;
                    }
                }
                // Decoded layout: chars[0] is a kind, chars[1] a class-name length n, the class
                // name sits at 2..n+1, chars[n+2] holds a method-name length m, the name follows,
                // and the descriptor runs to the end. With n = 5 and m = 3, the class is at 2-6,
                // the length at 7, the name at 8-10, and the descriptor starts at 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // A kind of 184 selects findStatic, and any other value findVirtual. For
                // findVirtual, the handle takes the receiver as its first parameter.
                switch (chars[0]) {
                    case 184:
                        // The descriptor's class names resolve through c's class loader, while the
                        // owner class resolves through Class.forName from this class.
                        found = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), c.class.getClassLoader()));
                        break;
                    default:
                        found = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), c.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the type the call site asked for. Incompatible
                // types throw WrongMethodTypeException, which the catch turns into
                // BootstrapMethodError.
                handle = found.asType((MethodType) type);
            } catch (Exception e) {
                continue;
            }
            // A ConstantCallSite's target never changes, so caching it in a Linkage slot keeps
            // every later call on the same method.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Checks slot 0 and links it on first use. A LinkageError is cached too, so later calls
     * rethrow the same error without trying to link again. Other Errors pass through uncached.
     */
    private static Object loadNibbleChars(final Object arg1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // c's lookup and the requested type go to the bootstrap method. Linkage.site then
                // requires the returned target to have exactly that type.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to match Object(Object) exactly. That is
            // why the parameter is declared Object and the result is used without a cast.
            return ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        } catch (Throwable thrown) {
            // Any Throwable from the target, checked or not, is rethrown as is and not wrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to bootstrap that every other slot uses while linking. A reflection
     * failure becomes a LinkageError through failure so it can be cached like the others.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(c.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Must match bootstrap's declared signature exactly, or findStatic throws
     * NoSuchMethodException.
     */
    private static MethodType bootstrapMethodType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType objectMethodType() {
        return MethodType.methodType(Object.class, Object.class);
    }

    /**
     * Shares formatMethodType with formatRequest and formatPair but uses slot 2, so each of the
     * three links its own target.
     */
    private static String formatMessage(final Object arg1, final Object[] arg2) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", formatMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            // The String cast and the (Object, Object[]) parameters make the call's type exactly
            // String(Object, Object[]).
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType formatMethodType() {
        return MethodType.methodType(String.class, Object.class, Object[].class);
    }

    /**
     * Slot 3, with type Document(Object). The Document cast is part of the exact call type.
     */
    private static Document newDocument(final Object arg1) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", documentMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Document) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType documentMethodType() {
        return MethodType.methodType(Document.class, Object.class);
    }

    /**
     * Slot 4, with type DocumentBuilder(Object), which the cast and the Object parameter match.
     */
    private static DocumentBuilder newDocumentBuilder(final Object arg1) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", documentBuilderMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (DocumentBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType documentBuilderMethodType() {
        return MethodType.methodType(DocumentBuilder.class, Object.class);
    }

    /**
     * Slot 5, with a type that takes no parameters, matching the no-argument invokeExact below.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", documentBuilderFactoryMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (DocumentBuilderFactory) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType documentBuilderFactoryMethodType() {
        return MethodType.methodType(DocumentBuilderFactory.class);
    }

    /**
     * voidMethodType is shared by slots 6, 15, 18 and 19, all called with three Object values.
     */
    private static void transform(final Object arg1, final Object arg2, final Object arg3) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        // Calling without a cast or assignment gives the call a void return, which matches
        // voidMethodType.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidMethodType() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
    }

    /**
     * Slot 7, with type Transformer(Object).
     */
    private static Transformer newTransformer(final Object arg1) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", transformerMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Transformer) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType transformerMethodType() {
        return MethodType.methodType(Transformer.class, Object.class);
    }

    /**
     * Slot 8, with a no-argument type returning TransformerFactory.
     */
    private static TransformerFactory newTransformerFactory() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", transformerFactoryMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        try {
            return (TransformerFactory) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType transformerFactoryMethodType() {
        return MethodType.methodType(TransformerFactory.class);
    }

    /**
     * Slot 9, with type String(Object), shared with slots 20 and 21.
     */
    private static String writerToString(final Object arg1) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringMethodType() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Slot 10, with type boolean(Object, Object).
     */
    private static boolean startsWith(final Object arg1, final Object arg2) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        try {
            // The primitive boolean cast is required. A Boolean cast would make the call type
            // differ and throw WrongMethodTypeException.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType booleanMethodType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    /**
     * Slot 11 is linked separately from slot 2 even though both use formatMethodType.
     */
    private static String formatRequest(final Object arg1, final Object[] arg2) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", formatMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slots 12 to 14 repeat the types of slots 3 to 5 for the map-based XML method.
     */
    private static Document newMapDocument(final Object arg1) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", documentMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        try {
            return (Document) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static DocumentBuilder newMapDocumentBuilder(final Object arg1) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", documentBuilderMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        try {
            return (DocumentBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static DocumentBuilderFactory newMapDocumentBuilderFactory() {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", documentBuilderFactoryMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        try {
            return (DocumentBuilderFactory) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15 is called before slot 18, and both are called before the slot-19 transform.
     */
    private static void setOutputProperty(final Object arg1, final Object arg2, final Object arg3) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slots 16 and 17 repeat the types of slots 7 and 8 for the map-based XML method.
     */
    private static Transformer newMapTransformer(final Object arg1) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", transformerMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }
        try {
            return (Transformer) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static TransformerFactory newMapTransformerFactory() {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", transformerFactoryMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(17, null, error);
            }
        }
        try {
            return (TransformerFactory) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void setNextOutputProperty(final Object arg1, final Object arg2, final Object arg3) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(18, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 19 performs the map method's final three-argument call.
     */
    private static void transformMap(final Object arg1, final Object arg2, final Object arg3) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(19, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String mapWriterToString(final Object arg1) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String uuidToString(final Object arg1) {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 22, with a no-argument type returning UUID.
     */
    private static UUID randomUuid() {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", uuidMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(22, null, error);
            }
        }
        try {
            return (UUID) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType uuidMethodType() {
        return MethodType.methodType(UUID.class);
    }

    /**
     * Slot 23, with type Object(Object, byte[]). Declaring arg2 as byte[] and returning without a
     * cast both belong to that exact type.
     */
    private static Object digest(final Object arg1, final byte[] arg2) {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", digestMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(23, null, error);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType digestMethodType() {
        return MethodType.methodType(Object.class, Object.class, byte[].class);
    }

    /**
     * Slot 24, with type MessageDigest(Object).
     */
    private static MessageDigest getDigest(final Object arg1) {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageDigestMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(24, null, error);
            }
        }
        try {
            return (MessageDigest) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType messageDigestMethodType() {
        return MethodType.methodType(MessageDigest.class, Object.class);
    }

    /**
     * Slot 25 is the third user of formatMethodType.
     */
    private static String formatPair(final Object arg1, final Object[] arg2) {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", formatMethodType(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each call site, or the error from linking it, once per slot.
    private static final class Linkage {
        /**
         * One slot per helper, indexes 0 to 25. The atomic array makes a stored entry visible to
         * every thread.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(26);
        /**
         * Exactly one of these two fields is meaningful: value after a successful link, error
         * after a failed one.
         */
        final Object value;
        final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet succeeds only while the slot is empty, so the first entry stored wins.
         * Re-reading the slot makes a thread that lost the race use the winner's entry, so all
         * callers share one call site.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        /**
         * A cached error is rethrown on every call, so a failed link stays failed for the class's
         * lifetime.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Calls bootstrap with lookup, name, type and info, and accepts only a CallSite whose
         * target type equals args[2] exactly.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Rejects a bootstrap with fewer than two parameters or without a Lookup first parameter.
         * It then calls the bootstrap and converts the result to the class in args[2].
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(...).invoke adapts the Object result to that class: it unboxes for a
                // primitive class and throws ClassCastException for a wrong reference type, and
                // the catch below wraps that exception.
                final MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                final Object value = bootstrap.invokeWithArguments(args);
                return identity.invoke(value);
            } catch (Error thrown) {
                 throw thrown;
            } catch (Throwable thrown) {
                 throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Maps a reflection failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned directly, and any other exception becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            // initCause is allowed because the new error was built with only a message. The cause
            // is the original cause when one exists, otherwise the exception itself.
            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return error;
        }
        /**
         * T is inferred as RuntimeException at each call site, so no throws clause is needed.
         * Erasure removes the cast, so the original Throwable propagates unchanged. It never
         * returns, and its return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    };
}
