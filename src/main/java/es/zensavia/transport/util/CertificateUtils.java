/*
 * Provides static helpers over X.509 certificates and over parallel arrays of aliases and
 * certificates. newestAlias and filterAliases walk both arrays index by index; getAttribute and
 * toXml parse the subject name with LdapName and decode each relative distinguished name; toBase64
 * encodes the certificate bytes; isValid compares the current time with the certificate's two
 * dates. The public methods reach their library calls through private call-site helpers. On first
 * use, each helper links a ConstantCallSite by running the bootstrap method, then caches that
 * site, or the linkage error, in its own slot of the shared Linkage.cells array. A failed link is
 * remembered and rethrown on every later call to that helper, and the class keeps no other mutable
 * state.
 */
package es.zensavia.transport.util;

import java.io.StringWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility functions for certificates.
 */
public class CertificateUtils {
    /**
     * Shared logger. Only newestAlias and filterAliases write to it, and only as warnings about
     * skipped entries or empty results.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CertificateUtils.class);

    /**
     * Get the alias of the newest certificate that is valid now.
     *
     * @param aliases The certificate aliases to find.
     * @param certificates The certificates of the aliases.
     * @return The alias found, or null if no certificate is valid now.
     * @throws java.lang.IllegalStateException If aliases is null or empty or the lengths differ.
     */
    public static String newestAlias(final String[] aliases, final X509Certificate[] certificates) {
        // aliases and certificates are read by index in step, so aliases must be non-null and hold
        // at least one entry. An empty array is rejected here instead of returning null, because a
        // null result means that no certificate passed the window test.
        if (aliases == null || aliases.length == 0) {
            throw new IllegalStateException(
                    i$f.B(""));
        }
        // A null certificates array is not checked on its own and fails on this length read with a
        // NullPointerException. Unequal lengths are rejected so that certificates[i] always
        // belongs to aliases[i].
        if (aliases.length != certificates.length) {
            throw new IllegalStateException(
                    i$f.B(""));
        }
        // The current time is taken once, so every certificate in the loop is judged against the
        // same instant even if the loop crosses a clock tick.
        Date now = new Date();
        // newest and newestAlias change together. newest holds the start date of the alias
        // currently kept and stays null until the first certificate passes the window test.
        Date newest = null;
        String newestAlias = null;
        // The arrays are paired purely by position, so reordering one without the other would
        // attach certificates to the wrong aliases.
        for (int i = 0; i < aliases.length; i++) {
            String alias = aliases[i];
            X509Certificate certificate = certificates[i];
            // A missing certificate is not an error. Its alias is logged as a warning and skipped,
            // so arrays whose certificates are all null yield null.
            if (certificate == null) {
                LOG.warn(i$f.B(""), alias);
            } else {
                // Both dates are fetched through the linked helpers before the window test, so a
                // failure in either helper surfaces even for a certificate the first comparison
                // alone would reject.
                Date notBefore = notBefore(certificate);
                Date notAfter = notAfter(certificate);
                // A certificate is accepted only when isBefore(now, notBefore) and isAfter(now,
                // notAfter) are both false. Whether an instant equal to either date counts as
                // inside the window depends on what those two linked targets compare.
                if (!isBefore(now, notBefore) && !isAfter(now, notAfter)) {
                    // The first accepted certificate is always kept, and a later one replaces it
                    // only when precedes(newest, notBefore) returns true. Example: with aliases a,
                    // b, c, b's certificate null, and a and c both accepted, a is kept first. c
                    // then replaces it only if precedes(a's date, c's date) is true; otherwise a
                    // stays. The earlier index therefore wins whenever precedes returns false.
                    if (newest == null || precedes(newest, notBefore)) {
                        newest = notBefore;
                        newestAlias = alias;
                    }
                }
            }
        }
        // Returns null when no certificate passed the window test, including when every
        // certificate entry was null.
        return newestAlias;
    }

    /**
     * Certificate to xml.
     *
     * @param certificate The x509 certificate.
     * @param withProperties True to set two extra output properties on the transformer.
     * @return A xml.
     * @throws javax.xml.parsers.ParserConfigurationException if a DocumentBuilder cannot be created which satisfies the configuration requested.
     * @throws javax.xml.transform.TransformerException If an unrecoverable error occurs during the course of the transformation.
     */
    public static String toXml(final X509Certificate certificate, final boolean withProperties) throws ParserConfigurationException, TransformerException {
        // The factory, the builder and the document are created in this order because each helper
        // takes the object made by the previous one. Each step goes through its own linked call
        // site.
        DocumentBuilderFactory factory = newDocumentBuilderFactory();
        DocumentBuilder builder = newDocumentBuilder(factory);
        Document document = newDocument(builder);
        // The root element is appended to the document first, so every child added in the loop
        // below lands under this single root.
        Element root = document.createElement(c$h$a.G(""));
        document.appendChild(root);

        // The subject principal comes from a linked helper, and its getName string is what
        // LdapName parses. A null principal would fail on getName with a NullPointerException.
        Principal subjectDN = getSubjectX500Principal(certificate);
        String dn = subjectDN.getName();
        try {
            // An unparsable name raises InvalidNameException here. The catch at the end of the
            // method turns it into an unchecked IllegalStateException that keeps it as the cause.
            LdapName ldapDN = new LdapName(dn);
            // The helper returns a raw List, so each element is cast to Rdn. An element of any
            // other type fails the cast with ClassCastException.
            for (Object item : getRdns(ldapDN)) {
                Rdn rdn = (Rdn) item;
                // The attribute type and the value of one RDN are fetched separately, each through
                // its own linked call site.
                String rdnType = getType(rdn);
                Object value = getValue(rdn);
                String rdnValue;
                // A String value is used as it is. Any other value is assumed to be a byte array
                // holding a tag byte, a length and the content bytes, and a value of another type
                // fails the cast with ClassCastException.
                if (value instanceof String) {
                    rdnValue = (String) value;
                } else {
                    // skip the tag and length bytes of the encoded value, as getAttribute does
                    byte[] values = (byte[]) value;
                    // Content normally starts after one tag byte and one short-form length byte.
                    // Example: the bytes 0x0C 0x03 'a' 'b' 'c' leave start at 2 and yield "abc".
                    // The array needs at least two bytes, or reading values[1] throws
                    // ArrayIndexOutOfBoundsException.
                    int start = 2;
                    // A length byte above 0x80 uses the long form, whose low seven bits count the
                    // extra length bytes to skip. Example: 0x0C 0x82 0x01 0x2C gives 0x82 & 0x7F =
                    // 2, so start becomes 4. A length byte of exactly 0x80 is not above the limit
                    // and leaves start at 2. The & 0xFF first turns the signed byte into the range
                    // 0 to 255.
                    if ((values[1] & 0xFF) > 0x80) {
                        start += (values[1] & 0x7F);
                    }
                    // Copies from start to the end of the array, so everything after the header is
                    // treated as content. The linked helper returns Object, hence the cast back to
                    // byte[].
                    byte[] subValues = (byte[]) copyOfRange(values, start, values.length);
                    // Tag byte 0x1E marks an ASN.1 BMPString, which is decoded as UTF-16; without
                    // a byte-order mark that charset reads big-endian. Every other tag is decoded
                    // as UTF-8.
                    rdnValue = new String(subValues, values[0] == 0x1E ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
                }
                // Each RDN becomes one child element whose tag name elementName derives from the
                // attribute type. A repeated attribute type, such as two OU entries, yields
                // sibling elements with the same tag, which DOM allows.
                Element element = document.createElement(elementName(rdnType));
                // The value goes in as a text node, so the serializer escapes characters such as <
                // and & when writing the document.
                element.appendChild(document.createTextNode(rdnValue));
                root.appendChild(element);
            }
            // The serialized document is collected in memory in this writer and read back as the
            // method's result.
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            TransformerFactory transformerFactory = newTransformerFactory();
            // The transformer is obtained from the factory through its own call site; with no
            // stylesheet it copies the DOM tree to the output as it is.
            Transformer transformer = newTransformer(transformerFactory);
            // Without the flag, the transformer runs with its default output properties. With it,
            // two key and value pairs are set, in this order, before transforming.
            if (withProperties) {
                setOutputProperty(transformer, c$h$a.G(""), c$h$a.G(""));
                setOutputProperty2(transformer, c$h$a.G(""), c$h$a.G(""));
            }
            // Serializes the whole DOM tree into the writer. Exceptions from the linked target
            // leave through Linkage.pass unchanged, which is how a TransformerException can reach
            // the caller as the method declares.
            transform(transformer, new DOMSource(document), result);
            // The text is read from the writer only after the transform has completed, so it holds
            // the complete document.
            return toText(writer);
        } catch (InvalidNameException e) {
            // Wraps the checked parse failure, so callers see only the declared XML exceptions
            // plus this unchecked one, with the original kept as the cause.
            throw new IllegalStateException(c$h$a.G(""), e);
        }
    }

    /**
     * Certificate to Base64.
     *
     * @param certificate The certificate.
     * @return Base64 Certificate.
     * @throws java.security.cert.CertificateEncodingException If a encoding error occurs.
     */
    public static String toBase64(final X509Certificate certificate) throws CertificateEncodingException {
        // A null certificate is rejected before any linked helper runs. It raises
        // IllegalArgumentException rather than the IllegalStateException used by the array
        // methods.
        if (certificate == null) {
            throw new IllegalArgumentException(i$f.B(""));
        }
        // The helper returns Object, so its result is cast to byte[] before encoding. A checked
        // exception from the target passes through unchanged, as this method declares.
        byte[] data = (byte[]) getEncoded(certificate);
        // Commons Codec's single-argument encodeBase64 produces unchunked output with no line
        // breaks. Example: 3 input bytes give 4 characters, and 4 input bytes give 8 characters
        // ending in two '=' padding characters.
        byte[] encoded = Base64.encodeBase64(data);
        // Base64 output consists only of ASCII characters, so decoding it with any
        // ASCII-compatible platform default charset gives the same text.
        return new String(encoded);
    }

    /**
     * Get attribute value of a certificate.
     *
     * @param certificate The certificate.
     * @param name The attribute name.
     * @return The attribute value.
     * @throws java.lang.IllegalStateException If the attribute is not found or the subject name can't be parsed.
     */
    public static String getAttribute(final X509Certificate certificate, final String name) {
        // Uses its own set of linked helpers, separate from toXml's, although the parsing steps
        // mirror that method.
        Principal subjectDN = getSubjectX500PrincipalOf(certificate);
        String dn = subjectDN.getName();
        try {
            // A parse failure is caught at the end and rethrown with the requested name in the
            // message.
            LdapName ldapDN = new LdapName(dn);
            // RDNs are scanned in the order the helper's list gives them, and the first whose type
            // matches is returned. A repeated attribute therefore yields only one of its values.
            for (Object item : getRdnsOf(ldapDN)) {
                Rdn rdn = (Rdn) item;
                // sameType receives the requested name first and the RDN type second. How the two
                // are compared, for example whether case matters, is decided by the linked target.
                if (sameType(name, getTypeOf(rdn))) {
                    Object value = getValueOf(rdn);
                    // A String value is returned at once, ending the scan at the first matching
                    // RDN.
                    if (value instanceof String) {
                        return (String) value;
                    } else {
                        // skip the tag and length bytes of the encoded value
                        byte[] values = (byte[]) value;
                        // The same tag and length skipping as in toXml. Example: 0x13 0x02 'E' 'S'
                        // gives start 2 and the text "ES".
                        int start = 2;
                        // Long-form lengths add the low seven bits of the length byte. Example:
                        // 0x81 adds 1, so content starts at index 3.
                        if ((values[1] & 0xFF) > 0x80) {
                            start += (values[1] & 0x7F);
                        }
                        // Copies the content from start to the end of the array through the shared
                        // slot 29 helper.
                        byte[] subValues = (byte[]) copyOfRange(values, start, values.length);
                        // Tag 0x1E, a BMPString, is read as UTF-16, and every other tag as UTF-8,
                        // exactly as toXml decodes it.
                        if (values[0] == 0x1E) {
                            return new String(subValues, StandardCharsets.UTF_16);
                        } else {
                            return new String(subValues, StandardCharsets.UTF_8);
                        }
                    }
                }
            }
        } catch (InvalidNameException e) {
            // The message is built inside out. append4 adds name to a builder that already holds
            // the opening piece, append3 adds the closing piece, and toTextOf2 turns the builder
            // into the message text. The InvalidNameException is kept as the cause.
            throw new IllegalStateException(toTextOf2(append3(append4(new StringBuilder(c$h$a.G("")), name), c$h$a.G(""))), e);
        }
        // Reached only when the loop ends without a match, including a subject with no RDNs. The
        // message is built the same way but with the other set of helpers, and it carries no
        // cause.
        throw new IllegalStateException(toTextOf(append(append2(new StringBuilder(c$h$a.G("")), name), c$h$a.G(""))));
    }

    /**
     * Return true if the certificate is still valid. A certificate is valid if now between notBefore and notAfter.
     *
     * @param certificate The certificate.
     * @return Return true if the certificate is still valid.
     */
    public static boolean isValid(final X509Certificate certificate) {
        // Both dates are read before any comparison, so a failing helper raises its error even for
        // a certificate that would otherwise count as invalid.
        Date notBefore = notBefore2(certificate);
        Date notAfter = notAfter2(certificate);
        // The time is taken after both dates are read. Unlike newestAlias, the test calls isAfter2
        // and isBefore2 directly, so the boundary instants count as valid or not according to
        // those linked targets.
        Date now = new Date();
        // The && short-circuits, so isBefore2 runs only when isAfter2 returned true.
        return isAfter2(now, notBefore) && isBefore2(now, notAfter);
    }

    /**
     * Get the aliases whose certificate subject name contains the marker text.
     *
     * @param aliases The certificate aliases to filter.
     * @param certificates The certificate of aliases.
     * @return The certificate aliases filtered.
     */
    public static String[] filterAliases(final String[] aliases, final X509Certificate[] certificates) {
        // Keeps the aliases whose subject name contains the marker. It has the same preconditions
        // and exceptions as the three-argument form it calls.
        return filterAliases(aliases, certificates, true);
    }

    /**
     * Filter aliases by whether the subject name of their certificate contains the marker text.
     *
     * @param aliases The certificate aliases to filter.
     * @param certificates The certificate of aliases.
     * @param matching True to keep the aliases whose subject name contains the marker, false to keep the others.
     * @return The certificate aliases filtered.
     * @throws java.lang.IllegalStateException If aliases is null or empty or the lengths differ.
     */
    public static String[] filterAliases(final String[] aliases, final X509Certificate[] certificates, final boolean matching) {
        // A null or empty alias array is rejected, so the warnings for an empty result below
        // concern only filtering, never empty input.
        if (aliases == null || aliases.length == 0) {
            throw new IllegalStateException(
                    i$f.B(""));
        }
        // Lengths must match so that certificates[i] describes aliases[i]. A null certificates
        // array fails here with a NullPointerException.
        if (aliases.length != certificates.length) {
            throw new IllegalStateException(
                    i$f.B(""));
        }

        // Aliases are collected in input order, so the result keeps the relative order of the
        // given array.
        List<String> filtered = new ArrayList<>();
        for (int i = 0; i < aliases.length; i++) {
            // Null certificates are dropped in both modes and appear in neither the matching nor
            // the non-matching result.
            if (certificates[i] != null) {
                // The subject name comes from the slot 37 helper and is computed once per
                // certificate for both tests below.
                String subjectName = subjectName(certificates[i]);
                // containsIgnoreCase ignores case and returns false when subjectName is null. A
                // certificate with a null subject name is therefore excluded when matching and
                // included when not matching.
                if (matching && StringUtils.containsIgnoreCase(subjectName, i$f.B(""))) {
                    filtered.add(aliases[i]);
                }
                // This test is the exact negation of the one above for the same mode, so each
                // alias is added at most once.
                if (!matching && !StringUtils.containsIgnoreCase(subjectName, i$f.B(""))) {
                    filtered.add(aliases[i]);
                }
            }
        }

        // An empty result is only logged, never thrown, and the caller receives a zero-length
        // array. Each mode logs its own message.
        if (matching && filtered.isEmpty()) {
            LOG.warn(
                    i$f.B(""));
        }
        if (!matching && filtered.isEmpty()) {
            LOG.warn(
                    i$f.B(""));
        }

        // Returns a new String array of exactly the collected size; the result is never null.
        return filtered.toArray(new String[filtered.size()]);
    }

    /**
     * Bootstrap method of the call sites below: decodes the target class, method name and descriptor
     * and links a constant call site to that method.
     */
    private static Object bootstrap(final Object lookup, final Object name, final Object type, final Object encoded) {
        // Holds the adapted target. It is assigned only inside the try, and any failure leaves
        // through BootstrapMethodError instead.
        MethodHandle handle;
        try {
            char[] nameChars;
            try {
                // The name may arrive as a char array or as a String. The char array cast is tried
                // first, and a ClassCastException falls back to the String form. Any other type
                // fails the second cast as well, which the outer catch turns into
                // BootstrapMethodError.
                nameChars = (char[]) name;
            } catch (Exception e) {
                nameChars = ((String) name).toCharArray();
            }
            // The first eight characters of the name form four 32-bit key words, with the
            // odd-indexed character in the high half. Example: 'A' (0x41) at index 0 and 'B'
            // (0x42) at index 1 give key[0] = 0x00420041. A name shorter than eight characters
            // throws ArrayIndexOutOfBoundsException here, which also ends as BootstrapMethodError.
            int[] key = new int[4];
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];

            char[] data;
            try {
                // When encoded is a char array, it is transformed in place and the caller's array
                // changes. A String is first copied by toCharArray, which leaves the original
                // untouched.
                data = (char[]) encoded;
            } catch (Exception e) {
                data = ((String) encoded).toCharArray();
            }
            // Four running int states shared across the whole pass. They are never reset between
            // blocks, so each block continues from the state the previous block left.
            int first = 0;
            int second = 0;
            int third = 0;
            int fourth = 0;
            // Every character of the encoded data is transformed, so the layout read afterwards
            // spans the whole array, descriptor included.
            for (int i = 0; i < data.length; i++) {
                // Every eighth character, starting at index 0, the states advance by 48 mixing
                // rounds before that character is processed. Example: indexes 0, 8 and 16 each
                // trigger a new set of rounds.
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // Each round adds a shifted and XORed form of the partner state plus
                        // key[round % 4] + round, cycling through the four key words twelve times
                        // per block. Shifts bind tighter than ^, so the term is (first << 6) ^
                        // (first >> 8), and every sum wraps silently on int overflow.
                        second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
                        first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
                        fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
                        third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
                    }
                }
                // Each character is XORed with a 16-bit slice chosen by position. Indexes 0 and 2
                // modulo 4 use the high halves of first and third; indexes 1 and 3 use the low
                // halves of second and fourth, because the char cast keeps only the low 16 bits.
                switch (i % 4) {
                    case 0:
                        // Precedence makes this (first >> 16) ^ data[i], and the result is
                        // narrowed back to a 16-bit char.
                        data[i] = (char) (first >> 16 ^ data[i]);
                        break;
                    case 1:
                        data[i] = (char) (second ^ data[i]);
                        break;
                    case 2:
                        data[i] = (char) (third >> 16 ^ data[i]);
                        break;
                    default:
                        data[i] = (char) (fourth ^ data[i]);
                        break;
                }
            }

            // layout: opcode, class name length, class name, method name length, method name, descriptor
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            // Example: if data[1] is 5, the class name fills indexes 2 to 6, the method name
            // length sits at index 7, and the method name starts at index 8, which is data[1] + 3.
            int nameOffset = data[1] + 3;
            // The method name length is the single character right after the class name, so names
            // longer than 65535 characters cannot be expressed.
            int nameLength = data[data[1] + 2];
            // The descriptor runs from the end of the method name to the end of the data.
            int descriptorOffset = nameOffset + nameLength;
            String methodName = new String(data, nameOffset, nameLength);
            // The descriptor is parsed with this class's loader, so every class it names must be
            // visible from there. A malformed descriptor throws, and the error ends as
            // BootstrapMethodError.
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(data, descriptorOffset, data.length - descriptorOffset),
                    CertificateUtils.class.getClassLoader());
            MethodHandle target;
            // 0xB8 is the invokestatic opcode
            if (data[0] == '\u00b8') {
                // Both lookups use the Lookup passed in by the caller, so the target must be
                // accessible from that lookup's class.
                target = ((MethodHandles.Lookup) lookup).findStatic(owner, methodName, methodType);
            } else {
                // Any opcode value other than 0xB8 is treated as a virtual call, in which the
                // receiver becomes the handle's first parameter.
                target = ((MethodHandles.Lookup) lookup).findVirtual(owner, methodName, methodType);
            }
            // asType adapts the target to the type requested for the call site, inserting casts
            // such as from Object to the real receiver class. An incompatible type throws
            // WrongMethodTypeException, which the catch below handles.
            handle = target.asType((MethodType) type);
        } catch (Exception e) {
            // Every failure, checked or not, is reported as a BootstrapMethodError with no cause
            // attached.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite keeps its target for good, so each cached site always calls the
        // method resolved here.
        return new ConstantCallSite(handle);
    }

    /**
     * Call-site helper for slot 0, used by newestAlias. On first use it links a call site through
     * bootstrap, using this class's own lookup and the type (Object)Date, and stores it with
     * Linkage.keep; later calls reuse the cached cell. The parameter is declared Object because
     * invokeExact requires static argument types that equal the call-site type exactly.
     */
    private static Date notBefore(final Object certificate) {
            // A null cell means the slot has never been linked. After keep, the cell is never null
            // again, whether it holds a site or an error.
            Linkage host = Linkage.cells.get(0);
            if (host == null) {
                try {
                    // If two threads link at the same time, keep stores only the first result and
                    // both callers receive it; the other thread's site is discarded.
                    host = Linkage.keep(0,
                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToDate(),
                            ""),
                        null);
                } catch (LinkageError e) {
                    // A linkage failure is cached too, so every later call rethrows the same error
                    // from get() without trying to link again.
                    host = Linkage.keep(0, null, e);
                }
            }
            try {
                // get() throws the cached error if linking failed. The (Date) cast and the Object
                // argument make the symbolic type exactly (Object)Date. Changing either, for
                // example declaring the parameter as X509Certificate, would make invokeExact throw
                // WrongMethodTypeException.
                return (Date)((CallSite) host.get()).getTarget().invokeExact(certificate);
            } catch (Throwable throwable) {
                // pass rethrows any throwable from the target unchanged, checked ones included,
                // without wrapping. The throw keyword only satisfies the compiler, because pass
                // never returns.
                throw Linkage.pass(throwable);
            }
        }

        /**
         * Caches in slot 1 the handle to bootstrap itself, which every call-site helper fetches
         * before it can link its own slot.
         */
        private static MethodHandle bootstrapHandle() {
                Linkage host = Linkage.cells.get(1);
                if (host == null) {
                    try {
                        // findStatic needs bootstrapType to match bootstrap's declared signature
                        // exactly: four Object parameters and an Object result.
                        host = Linkage.keep(1, MethodHandles.lookup()
                            .findStatic(CertificateUtils.class, "bootstrap", bootstrapType()), null);
                    } catch (ReflectiveOperationException e) {
                        // Reflective failures are turned into the matching LinkageError by
                        // failure, so they can be cached and rethrown like any other linkage
                        // error.
                        host = Linkage.keep(1, null, Linkage.failure(e));
                    } catch (LinkageError e) {
                        // A LinkageError raised while resolving is cached as it is. Once slot 1
                        // holds an error, every helper that has not linked yet fails with that
                        // same error.
                        host = Linkage.keep(1, null, e);
                    }
                }
                // Throws the cached error when the lookup failed, which aborts linking in
                // whichever helper asked for the handle.
                return (MethodHandle) host.get();
            }

            /**
             * Four Object parameters and an Object result, matching bootstrap's signature. Any
             * change to that signature must be mirrored here, or the lookup in slot 1 fails.
             */
            private static MethodType bootstrapType() {
                    return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
                }

                /**
                 * Call-site type shared by notBefore, notAfter, notBefore2 and notAfter2.
                 * Linkage.callSite checks it against the linked target's type.
                 */
                private static MethodType objectToDate() {
                        return MethodType.methodType(Date.class, Object.class);
                    }

                    /**
                     * Slot 2, used by newestAlias alongside notBefore. It follows the same
                     * link-then-invoke pattern with its own cell, so its link state is independent
                     * of slot 0.
                     */
                    private static Date notAfter(final Object certificate) {
                            Linkage host = Linkage.cells.get(2);
                            if (host == null) {
                                try {
                                    host = Linkage.keep(2,
                                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToDate(),
                                            ""),
                                        null);
                                } catch (LinkageError e) {
                                    // A failure in this slot is cached only here; slot 0 keeps
                                    // whatever state it already had.
                                    host = Linkage.keep(2, null, e);
                                }
                            }
                            try {
                                // The result is cast to Date to keep the exact (Object)Date type.
                                // Whatever Date the target returns, null included, is handed on to
                                // isAfter.
                                return (Date)((CallSite) host.get()).getTarget().invokeExact(certificate);
                            } catch (Throwable throwable) {
                                throw Linkage.pass(throwable);
                            }
                        }

                        /**
                         * Slot 3. newestAlias calls it with the current time first and a
                         * certificate date second, and rejects the certificate when it returns
                         * true.
                         */
                        private static boolean isBefore(final Object currently, final Object notBefore) {
                                Linkage host = Linkage.cells.get(3);
                                if (host == null) {
                                    try {
                                        host = Linkage.keep(3,
                                            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBoolean(),
                                                ""),
                                            null);
                                    } catch (LinkageError e) {
                                        host = Linkage.keep(3, null, e);
                                    }
                                }
                                try {
                                    // The (boolean) cast gives the call a primitive boolean return
                                    // type, matching objectPairToBoolean. A Boolean cast would not
                                    // match and would make invokeExact fail.
                                    return (boolean)((CallSite) host.get()).getTarget().invokeExact(currently, notBefore);
                                } catch (Throwable throwable) {
                                    // Throwables from the target, including a NullPointerException
                                    // from a null date, reach newestAlias unchanged.
                                    throw Linkage.pass(throwable);
                                }
                            }

                            /**
                             * Type (Object, Object)boolean, shared by isBefore, isAfter, precedes,
                             * sameType, isAfter2 and isBefore2.
                             */
                            private static MethodType objectPairToBoolean() {
                                    return MethodType.methodType(boolean.class, Object.class, Object.class);
                                }

                                /**
                                 * Slot 4. newestAlias passes the current time and the
                                 * certificate's end date, and rejects the certificate when the
                                 * result is true.
                                 */
                                private static boolean isAfter(final Object currently, final Object notAfter) {
                                        Linkage host = Linkage.cells.get(4);
                                        if (host == null) {
                                            try {
                                                host = Linkage.keep(4,
                                                    Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBoolean(),
                                                        ""),
                                                    null);
                                            } catch (LinkageError e) {
                                                host = Linkage.keep(4, null, e);
                                            }
                                        }
                                        try {
                                            // Arguments are passed in the order currently, then
                                            // notAfter, and the target's parameters receive them
                                            // in that order.
                                            return (boolean)((CallSite) host.get()).getTarget()
                                                .invokeExact(currently, notAfter);
                                        } catch (Throwable throwable) {
                                            throw Linkage.pass(throwable);
                                        }
                                    }

                                    /**
                                     * Slot 5. newestAlias passes the kept start date first and the
                                     * candidate's start date second, and a true result makes the
                                     * candidate the kept alias.
                                     */
                                    private static boolean precedes(final Object before, final Object after) {
                                            Linkage host = Linkage.cells.get(5);
                                            if (host == null) {
                                                try {
                                                    host = Linkage.keep(5,
                                                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBoolean(),
                                                            ""),
                                                        null);
                                                } catch (LinkageError e) {
                                                    host = Linkage.keep(5, null, e);
                                                }
                                            }
                                            try {
                                                // Both arguments stay typed Object, so the exact
                                                // (Object, Object)boolean type matches; giving
                                                // either parameter the type Date would break the
                                                // call.
                                                return (boolean)((CallSite) host.get()).getTarget().invokeExact(before, after);
                                            } catch (Throwable throwable) {
                                                throw Linkage.pass(throwable);
                                            }
                                        }

                                        /**
                                         * Slot 6, the third step of toXml's DOM setup, which
                                         * receives the builder created by newDocumentBuilder.
                                         */
                                        private static Document newDocument(final Object builder) {
                                                Linkage host = Linkage.cells.get(6);
                                                if (host == null) {
                                                    try {
                                                        host = Linkage.keep(6,
                                                            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToDocument(),
                                                                ""),
                                                            null);
                                                    } catch (LinkageError e) {
                                                        host = Linkage.keep(6, null, e);
                                                    }
                                                }
                                                try {
                                                    // The builder arrives as Object. The cast here, not
                                                    // the parameter type, fixes the exact
                                                    // (Object)Document type of the call.
                                                    return (Document)((CallSite) host.get()).getTarget().invokeExact(builder);
                                                } catch (Throwable throwable) {
                                                    throw Linkage.pass(throwable);
                                                }
                                            }

                                            /**
                                             * Used only by newDocument.
                                             */
                                            private static MethodType objectToDocument() {
                                                    return MethodType.methodType(Document.class, Object.class);
                                                }

                                                /**
                                                 * Slot 7, the second step of toXml's setup. Its
                                                 * argument is the factory from
                                                 * newDocumentBuilderFactory, and any checked
                                                 * exception the target raises leaves unchanged
                                                 * through pass, which is why toXml declares
                                                 * ParserConfigurationException.
                                                 */
                                                private static DocumentBuilder newDocumentBuilder(final Object factory) {
                                                        Linkage host = Linkage.cells.get(7);
                                                        if (host == null) {
                                                            try {
                                                                host = Linkage.keep(7,
                                                                    Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToDocumentBuilder(),
                                                                        ""),
                                                                    null);
                                                            } catch (LinkageError e) {
                                                                host = Linkage.keep(7, null, e);
                                                            }
                                                        }
                                                        try {
                                                            // The (DocumentBuilder) cast must stay, because
                                                            // without it the call's return type would be Object
                                                            // and no longer match objectToDocumentBuilder.
                                                            return (DocumentBuilder)((CallSite) host.get()).getTarget().invokeExact(factory);
                                                        } catch (Throwable throwable) {
                                                            throw Linkage.pass(throwable);
                                                        }
                                                    }

                                                    /**
                                                     * Used only by newDocumentBuilder.
                                                     */
                                                    private static MethodType objectToDocumentBuilder() {
                                                            return MethodType.methodType(DocumentBuilder.class, Object.class);
                                                        }

                                                        /**
                                                         * Slot 8, the first step of toXml. It takes no
                                                         * arguments, so its call-site type has only a return
                                                         * type.
                                                         */
                                                        private static DocumentBuilderFactory newDocumentBuilderFactory() {
                                                                Linkage host = Linkage.cells.get(8);
                                                                if (host == null) {
                                                                    try {
                                                                        host = Linkage.keep(8,
                                                                            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", noArgsDocumentBuilderFactory(),
                                                                                ""),
                                                                            null);
                                                                    } catch (LinkageError e) {
                                                                        host = Linkage.keep(8, null, e);
                                                                    }
                                                                }
                                                                try {
                                                                    // invokeExact with no arguments must match the
                                                                    // zero-parameter type exactly; passing any argument
                                                                    // would throw WrongMethodTypeException.
                                                                    return (DocumentBuilderFactory)((CallSite) host.get()).getTarget().invokeExact();
                                                                } catch (Throwable throwable) {
                                                                    throw Linkage.pass(throwable);
                                                                }
                                                            }

                                                            /**
                                                             * A zero-parameter type returning
                                                             * DocumentBuilderFactory, used only by
                                                             * newDocumentBuilderFactory.
                                                             */
                                                            private static MethodType noArgsDocumentBuilderFactory() {
                                                                    return MethodType.methodType(DocumentBuilderFactory.class);
                                                                }

                                                                /**
                                                                 * Slot 9, used by toXml to obtain the principal
                                                                 * whose name is parsed. getAttribute links the same
                                                                 * shape separately in slot 21.
                                                                 */
                                                                private static Principal getSubjectX500Principal(final Object certificate) {
                                                                        Linkage host = Linkage.cells.get(9);
                                                                        if (host == null) {
                                                                            try {
                                                                                host = Linkage.keep(9,
                                                                                    Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToPrincipal(),
                                                                                        ""),
                                                                                    null);
                                                                            } catch (LinkageError e) {
                                                                                host = Linkage.keep(9, null, e);
                                                                            }
                                                                        }
                                                                        try {
                                                                            // Returns the Principal the target gives; toXml
                                                                            // calls getName on it right away, so a null result
                                                                            // fails there.
                                                                            return (Principal)((CallSite) host.get()).getTarget()
                                                                                .invokeExact(certificate);
                                                                        } catch (Throwable throwable) {
                                                                            throw Linkage.pass(throwable);
                                                                        }
                                                                    }

                                                                    /**
                                                                     * Used by both principal helpers, slots 9 and 21.
                                                                     */
                                                                    private static MethodType objectToPrincipal() {
                                                                            return MethodType.methodType(Principal.class, Object.class);
                                                                        }

                                                                        /**
                                                                         * Slot 10. It returns a raw List, whose elements
                                                                         * toXml casts to Rdn one by one.
                                                                         */
                                                                        private static List getRdns(final Object name) {
                                                                                Linkage host = Linkage.cells.get(10);
                                                                                if (host == null) {
                                                                                    try {
                                                                                        host = Linkage.keep(10,
                                                                                            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToList(),
                                                                                                ""),
                                                                                            null);
                                                                                    } catch (LinkageError e) {
                                                                                        host = Linkage.keep(10, null, e);
                                                                                    }
                                                                                }
                                                                                try {
                                                                                    // The raw List cast matches objectToList. Adding a
                                                                                    // type argument to the cast would not change the
                                                                                    // erased type, but the helper's declared return type
                                                                                    // would still be raw.
                                                                                    return (List)((CallSite) host.get()).getTarget()
                                                                                        .invokeExact(name);
                                                                                } catch (Throwable throwable) {
                                                                                    throw Linkage.pass(throwable);
                                                                                }
                                                                            }

                                                                            /**
                                                                             * Shared by getRdns and getRdnsOf.
                                                                             */
                                                                            private static MethodType objectToList() {
                                                                                    return MethodType.methodType(List.class, Object.class);
                                                                                }

                                                                                /**
                                                                                 * Slot 11. It gives toXml the attribute type of one
                                                                                 * RDN, which elementName then turns into a tag name.
                                                                                 */
                                                                                private static String getType(final Object rdn) {
                                                                                        Linkage host = Linkage.cells.get(11);
                                                                                        if (host == null) {
                                                                                            try {
                                                                                                host = Linkage.keep(11,
                                                                                                    Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                                                                                                        ""),
                                                                                                    null);
                                                                                            } catch (LinkageError e) {
                                                                                                host = Linkage.keep(11, null, e);
                                                                                            }
                                                                                        }
                                                                                        try {
                                                                                            // The (String) cast matches objectToString; the RDN
                                                                                            // is passed as Object and adapted to its real class
                                                                                            // inside the linked handle.
                                                                                            return (String)((CallSite) host.get()).getTarget().invokeExact(rdn);
                                                                                        } catch (Throwable throwable) {
                                                                                            throw Linkage.pass(throwable);
                                                                                        }
                                                                                    }

                                                                                    /**
                                                                                     * Type (Object)String, the most widely shared shape:
                                                                                     * getType, elementName, toText, toTextOf, getTypeOf,
                                                                                     * toTextOf2 and subjectName.
                                                                                     */
                                                                                    private static MethodType objectToString() {
                                                                                            return MethodType.methodType(String.class, Object.class);
                                                                                        }

                                                                                        /**
                                                                                         * Slot 12. It returns Object because an RDN value
                                                                                         * may be a String or a byte array, and toXml
                                                                                         * branches on which one it gets.
                                                                                         */
                                                                                        private static Object getValue(final Object rdn) {
                                                                                                Linkage host = Linkage.cells.get(12);
                                                                                                if (host == null) {
                                                                                                    try {
                                                                                                        host = Linkage.keep(12,
                                                                                                            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(),
                                                                                                                ""),
                                                                                                            null);
                                                                                                    } catch (LinkageError e) {
                                                                                                        host = Linkage.keep(12, null, e);
                                                                                                    }
                                                                                                }
                                                                                                try {
                                                                                                    // No cast is applied, because the call site returns
                                                                                                    // Object and so does the helper, which already
                                                                                                    // matches (Object)Object.
                                                                                                    return ((CallSite) host.get()).getTarget().invokeExact(rdn);
                                                                                                } catch (Throwable throwable) {
                                                                                                    throw Linkage.pass(throwable);
                                                                                                }
                                                                                            }

                                                                                            /**
                                                                                             * Shared by getValue, getEncoded and getValueOf.
                                                                                             */
                                                                                            private static MethodType objectToObject() {
                                                                                                    return MethodType.methodType(Object.class, Object.class);
                                                                                                }

                                                                                                /**
                                                                                                 * Slot 13. The tag name it returns goes straight to
                                                                                                 * createElement, so it must be a valid XML name, or
                                                                                                 * the DOM raises a DOMException.
                                                                                                 */
                                                                                                private static String elementName(final Object rdnType) {
                                                                                                        Linkage host = Linkage.cells.get(13);
                                                                                                        if (host == null) {
                                                                                                            try {
                                                                                                                host = Linkage.keep(13,
                                                                                                                    Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                                                                                                                        ""),
                                                                                                                    null);
                                                                                                            } catch (LinkageError e) {
                                                                                                                host = Linkage.keep(13, null, e);
                                                                                                            }
                                                                                                        }
                                                                                                        try {
                                                                                                            // The attribute type is passed as Object to match
                                                                                                            // objectToString, which this helper shares with
                                                                                                            // getType although the two slots link independently.
                                                                                                            return (String)((CallSite) host.get()).getTarget().invokeExact(rdnType);
                                                                                                        } catch (Throwable throwable) {
                                                                                                            throw Linkage.pass(throwable);
                                                                                                        }
                                                                                                    }

                                                                                                    /**
                                                                                                     * Slot 14. It turns the factory from
                                                                                                     * newTransformerFactory into the Transformer that
                                                                                                     * toXml configures and runs.
                                                                                                     */
                                                                                                    private static Transformer newTransformer(final Object transformerFactory) {
                                                                                                            Linkage host = Linkage.cells.get(14);
                                                                                                            if (host == null) {
                                                                                                                try {
                                                                                                                    host = Linkage.keep(14,
                                                                                                                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToTransformer(),
                                                                                                                            ""),
                                                                                                                        null);
                                                                                                                } catch (LinkageError e) {
                                                                                                                    host = Linkage.keep(14, null, e);
                                                                                                                }
                                                                                                            }
                                                                                                            try {
                                                                                                                // A TransformerConfigurationException from the
                                                                                                                // target would pass through unchanged; it is a
                                                                                                                // TransformerException, which toXml declares.
                                                                                                                return (Transformer)((CallSite) host.get()).getTarget()
                                                                                                                    .invokeExact(transformerFactory);
                                                                                                            } catch (Throwable throwable) {
                                                                                                                throw Linkage.pass(throwable);
                                                                                                            }
                                                                                                        }

                                                                                                        /**
                                                                                                         * Used only by newTransformer.
                                                                                                         */
                                                                                                        private static MethodType objectToTransformer() {
                                                                                                                return MethodType.methodType(Transformer.class, Object.class);
                                                                                                            }

                                                                                                            /**
                                                                                                             * Slot 15. It takes no arguments, like
                                                                                                             * newDocumentBuilderFactory, and starts toXml's
                                                                                                             * serialization steps.
                                                                                                             */
                                                                                                            private static TransformerFactory newTransformerFactory() {
                                                                                                                    Linkage host = Linkage.cells.get(15);
                                                                                                                    if (host == null) {
                                                                                                                        try {
                                                                                                                            host = Linkage.keep(15,
                                                                                                                                Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", noArgsTransformerFactory(),
                                                                                                                                    ""),
                                                                                                                                null);
                                                                                                                        } catch (LinkageError e) {
                                                                                                                            host = Linkage.keep(15, null, e);
                                                                                                                        }
                                                                                                                    }
                                                                                                                    try {
                                                                                                                        // The zero-argument invokeExact must keep its
                                                                                                                        // (TransformerFactory) cast to match
                                                                                                                        // noArgsTransformerFactory.
                                                                                                                        return (TransformerFactory)((CallSite) host.get()).getTarget()
                                                                                                                            .invokeExact();
                                                                                                                    } catch (Throwable throwable) {
                                                                                                                        throw Linkage.pass(throwable);
                                                                                                                    }
                                                                                                                }

                                                                                                                /**
                                                                                                                 * A zero-parameter type returning
                                                                                                                 * TransformerFactory, used only by
                                                                                                                 * newTransformerFactory.
                                                                                                                 */
                                                                                                                private static MethodType noArgsTransformerFactory() {
                                                                                                                        return MethodType.methodType(TransformerFactory.class);
                                                                                                                    }

                                                                                                                    /**
                                                                                                                     * Slot 16. toXml calls it first when withProperties
                                                                                                                     * is true, passing the transformer, a key and a
                                                                                                                     * value, all as Object.
                                                                                                                     */
                                                                                                                    private static void setOutputProperty(final Object transformer,
                                                                                                                                                          final Object key, final Object value) {
                                                                                                                            Linkage host = Linkage.cells.get(16);
                                                                                                                            if (host == null) {
                                                                                                                                try {
                                                                                                                                    host = Linkage.keep(16,
                                                                                                                                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToVoid(),
                                                                                                                                            ""),
                                                                                                                                        null);
                                                                                                                                } catch (LinkageError e) {
                                                                                                                                    host = Linkage.keep(16, null, e);
                                                                                                                                }
                                                                                                                            }
                                                                                                                            // Written as a bare statement, the call has a void
                                                                                                                            // return type that matches threeObjectsToVoid
                                                                                                                            // exactly. Assigning or casting the result would
                                                                                                                            // change the type and break invokeExact.
                                                                                                                            try {
                                                                                                                                ((CallSite) host.get()).getTarget().invokeExact(transformer, key, value);
                                                                                                                            } catch (Throwable throwable) {
                                                                                                                                throw Linkage.pass(throwable);
                                                                                                                            }
                                                                                                                        }

                                                                                                                        /**
                                                                                                                         * Shared by setOutputProperty, setOutputProperty2
                                                                                                                         * and transform.
                                                                                                                         */
                                                                                                                        private static MethodType threeObjectsToVoid() {
                                                                                                                                return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
                                                                                                                            }

                                                                                                                            /**
                                                                                                                             * Slot 17. It has the same shape as
                                                                                                                             * setOutputProperty but its own cell, and toXml
                                                                                                                             * calls it second.
                                                                                                                             */
                                                                                                                            private static void setOutputProperty2(final Object transformer,
                                                                                                                                                                   final Object key, final Object value) {
                                                                                                                                    Linkage host = Linkage.cells.get(17);
                                                                                                                                    if (host == null) {
                                                                                                                                        try {
                                                                                                                                            host = Linkage.keep(17,
                                                                                                                                                Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToVoid(),
                                                                                                                                                    ""),
                                                                                                                                                null);
                                                                                                                                        } catch (LinkageError e) {
                                                                                                                                            host = Linkage.keep(17, null, e);
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                    // Also a bare statement, so the symbolic return type
                                                                                                                                    // stays void as threeObjectsToVoid requires.
                                                                                                                                    try {
                                                                                                                                        ((CallSite) host.get()).getTarget().invokeExact(transformer, key, value);
                                                                                                                                    } catch (Throwable throwable) {
                                                                                                                                        throw Linkage.pass(throwable);
                                                                                                                                    }
                                                                                                                                }

                                                                                                                                /**
                                                                                                                                 * Slot 18. It runs the transformation from the
                                                                                                                                 * DOMSource into the StreamResult that wraps toXml's
                                                                                                                                 * writer.
                                                                                                                                 */
                                                                                                                                private static void transform(final Object transformer,
                                                                                                                                                              final Object source,
                                                                                                                                                              final Object result) {
                                                                                                                                        Linkage host = Linkage.cells.get(18);
                                                                                                                                        if (host == null) {
                                                                                                                                            try {
                                                                                                                                                host = Linkage.keep(18,
                                                                                                                                                    Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToVoid(),
                                                                                                                                                        ""),
                                                                                                                                                    null);
                                                                                                                                            } catch (LinkageError e) {
                                                                                                                                                host = Linkage.keep(18, null, e);
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                        // The source and result are passed as Object;
                                                                                                                                        // changing their static types to DOMSource or
                                                                                                                                        // StreamResult would no longer match
                                                                                                                                        // threeObjectsToVoid.
                                                                                                                                        try {
                                                                                                                                            ((CallSite) host.get()).getTarget()
                                                                                                                                                .invokeExact(transformer, source, result);
                                                                                                                                        } catch (Throwable throwable) {
                                                                                                                                            throw Linkage.pass(throwable);
                                                                                                                                        }
                                                                                                                                    }

                                                                                                                                    /**
                                                                                                                                     * Slot 19. toXml calls it with the writer after
                                                                                                                                     * transform, and its String result is what toXml
                                                                                                                                     * returns.
                                                                                                                                     */
                                                                                                                                    private static String toText(final Object writer) {
                                                                                                                                            Linkage host = Linkage.cells.get(19);
                                                                                                                                            if (host == null) {
                                                                                                                                                try {
                                                                                                                                                    host = Linkage.keep(19,
                                                                                                                                                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                                                                                                                                                            ""),
                                                                                                                                                        null);
                                                                                                                                                } catch (LinkageError e) {
                                                                                                                                                    host = Linkage.keep(19, null, e);
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                            try {
                                                                                                                                                // Any throwable from the target propagates unchanged
                                                                                                                                                // to toXml's caller.
                                                                                                                                                return (String)((CallSite) host.get()).getTarget()
                                                                                                                                                    .invokeExact(writer);
                                                                                                                                            } catch (Throwable throwable) {
                                                                                                                                                throw Linkage.pass(throwable);
                                                                                                                                            }
                                                                                                                                        }

                                                                                                                                        /**
                                                                                                                                         * Slot 20, used by toBase64. The result is typed
                                                                                                                                         * Object and cast to byte[] by the caller, and a
                                                                                                                                         * checked CertificateEncodingException from the
                                                                                                                                         * target can pass through unchanged, as toBase64
                                                                                                                                         * declares.
                                                                                                                                         */
                                                                                                                                        private static Object getEncoded(final Object certificate) {
                                                                                                                                                Linkage host = Linkage.cells.get(20);
                                                                                                                                                if (host == null) {
                                                                                                                                                    try {
                                                                                                                                                        host = Linkage.keep(20,
                                                                                                                                                            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(),
                                                                                                                                                                ""),
                                                                                                                                                            null);
                                                                                                                                                    } catch (LinkageError e) {
                                                                                                                                                        host = Linkage.keep(20, null, e);
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                                try {
                                                                                                                                                    // No cast is needed, because the (Object)Object type
                                                                                                                                                    // already matches objectToObject.
                                                                                                                                                    return ((CallSite) host.get()).getTarget()
                                                                                                                                                        .invokeExact(certificate);
                                                                                                                                                } catch (Throwable throwable) {
                                                                                                                                                    throw Linkage.pass(throwable);
                                                                                                                                                }
                                                                                                                                            }

                                                                                                                                            /**
                                                                                                                                             * Slot 21, getAttribute's counterpart of
                                                                                                                                             * getSubjectX500Principal. Linking it does not link
                                                                                                                                             * slot 9, and linking slot 9 does not link this one.
                                                                                                                                             */
                                                                                                                                            private static Principal getSubjectX500PrincipalOf(
                                                                                                                                                final Object object) {
                                                                                                                                                    Linkage host = Linkage.cells.get(21);
                                                                                                                                                    if (host == null) {
                                                                                                                                                        try {
                                                                                                                                                            host = Linkage.keep(21,
                                                                                                                                                                Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToPrincipal(),
                                                                                                                                                                    ""),
                                                                                                                                                                null);
                                                                                                                                                        } catch (LinkageError e) {
                                                                                                                                                            host = Linkage.keep(21, null, e);
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                    try {
                                                                                                                                                        // getAttribute calls getName on the result at once,
                                                                                                                                                        // so a null principal fails there.
                                                                                                                                                        return (Principal)((CallSite) host.get()).getTarget()
                                                                                                                                                            .invokeExact(object);
                                                                                                                                                    } catch (Throwable throwable) {
                                                                                                                                                        throw Linkage.pass(throwable);
                                                                                                                                                    }
                                                                                                                                                }

                                                                                                                                                /**
                                                                                                                                                 * Slot 22, getAttribute's counterpart of getRdns,
                                                                                                                                                 * returning the raw list its loop walks.
                                                                                                                                                 */
                                                                                                                                                private static List getRdnsOf(
                                                                                                                                                    final Object object) {
                                                                                                                                                        Linkage host = Linkage.cells.get(22);
                                                                                                                                                        if (host == null) {
                                                                                                                                                            try {
                                                                                                                                                                host = Linkage.keep(22,
                                                                                                                                                                    Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToList(),
                                                                                                                                                                        ""),
                                                                                                                                                                    null);
                                                                                                                                                            } catch (LinkageError e) {
                                                                                                                                                                host = Linkage.keep(22, null, e);
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                        try {
                                                                                                                                                            // As in slot 10, the result is a raw List whose
                                                                                                                                                            // elements the caller casts to Rdn.
                                                                                                                                                            return (List)((CallSite) host.get()).getTarget()
                                                                                                                                                                .invokeExact(object);
                                                                                                                                                        } catch (Throwable throwable) {
                                                                                                                                                            throw Linkage.pass(throwable);
                                                                                                                                                        }
                                                                                                                                                    }

                                                                                                                                                    /**
                                                                                                                                                     * Slot 23. It turns the StringBuilder holding the
                                                                                                                                                     * not-found message into the text of the final
                                                                                                                                                     * IllegalStateException.
                                                                                                                                                     */
                                                                                                                                                    private static String toTextOf(
                                                                                                                                                        final Object object) {
                                                                                                                                                            Linkage host = Linkage.cells.get(23);
                                                                                                                                                            if (host == null) {
                                                                                                                                                                try {
                                                                                                                                                                    host = Linkage.keep(23,
                                                                                                                                                                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                                                                                                                                                                            ""),
                                                                                                                                                                        null);
                                                                                                                                                                } catch (LinkageError e) {
                                                                                                                                                                    host = Linkage.keep(23, null, e);
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                            try {
                                                                                                                                                                // Receives the builder returned by append; its
                                                                                                                                                                // String result becomes the exception message.
                                                                                                                                                                return (String)((CallSite) host.get()).getTarget()
                                                                                                                                                                    .invokeExact(object);
                                                                                                                                                            } catch (Throwable throwable) {
                                                                                                                                                                throw Linkage.pass(throwable);
                                                                                                                                                            }
                                                                                                                                                        }

                                                                                                                                                        /**
                                                                                                                                                         * Slot 24. It receives the builder and the closing
                                                                                                                                                         * piece of the not-found message, and its
                                                                                                                                                         * StringBuilder result goes to toTextOf.
                                                                                                                                                         */
                                                                                                                                                        private static StringBuilder append(
                                                                                                                                                            final Object stringBuilder,
                                                                                                                                                            final Object string) {
                                                                                                                                                                Linkage host = Linkage.cells.get(24);
                                                                                                                                                                if (host == null) {
                                                                                                                                                                    try {
                                                                                                                                                                        host = Linkage.keep(24,
                                                                                                                                                                            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(),
                                                                                                                                                                                ""),
                                                                                                                                                                            null);
                                                                                                                                                                    } catch (LinkageError e) {
                                                                                                                                                                        host = Linkage.keep(24, null, e);
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                                try {
                                                                                                                                                                    // The (StringBuilder) cast matches
                                                                                                                                                                    // twoObjectsToStringBuilder. Callers nest these
                                                                                                                                                                    // helpers, using each result as the next builder.
                                                                                                                                                                    return (StringBuilder)((CallSite) host.get()).getTarget()
                                                                                                                                                                        .invokeExact(stringBuilder, string);
                                                                                                                                                                } catch (Throwable throwable) {
                                                                                                                                                                    throw Linkage.pass(throwable);
                                                                                                                                                                }
                                                                                                                                                            }

                                                                                                                                                            /**
                                                                                                                                                             * Shared by append, append2, append3 and append4.
                                                                                                                                                             */
                                                                                                                                                            private static MethodType twoObjectsToStringBuilder() {
                                                                                                                                                                    return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
                                                                                                                                                                }

                                                                                                                                                                /**
                                                                                                                                                                 * Slot 25, the innermost step of the not-found
                                                                                                                                                                 * message, which adds the requested name to the
                                                                                                                                                                 * builder seeded with the opening piece.
                                                                                                                                                                 */
                                                                                                                                                                private static StringBuilder append2(
                                                                                                                                                                    final Object stringBuilder,
                                                                                                                                                                    final Object string) {
                                                                                                                                                                        Linkage host = Linkage.cells.get(25);
                                                                                                                                                                        if (host == null) {
                                                                                                                                                                            try {
                                                                                                                                                                                host = Linkage.keep(25,
                                                                                                                                                                                    Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(),
                                                                                                                                                                                        ""),
                                                                                                                                                                                    null);
                                                                                                                                                                            } catch (LinkageError e) {
                                                                                                                                                                                host = Linkage.keep(25, null, e);
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                        try {
                                                                                                                                                                            // Both arguments are passed as Object; the requested
                                                                                                                                                                            // name may be null, and what happens then is up to
                                                                                                                                                                            // the linked target.
                                                                                                                                                                            return (StringBuilder)((CallSite) host.get()).getTarget()
                                                                                                                                                                                .invokeExact(stringBuilder, string);
                                                                                                                                                                        } catch (Throwable throwable) {
                                                                                                                                                                            throw Linkage.pass(throwable);
                                                                                                                                                                        }
                                                                                                                                                                    }

                                                                                                                                                                    /**
                                                                                                                                                                     * Slot 26. It decides for each RDN whether its type
                                                                                                                                                                     * is the one getAttribute was asked for, with the
                                                                                                                                                                     * requested name as the first argument.
                                                                                                                                                                     */
                                                                                                                                                                    private static boolean sameType(
                                                                                                                                                                        final Object name,
                                                                                                                                                                        final Object rdnType) {
                                                                                                                                                                            Linkage host = Linkage.cells.get(26);
                                                                                                                                                                            if (host == null) {
                                                                                                                                                                                try {
                                                                                                                                                                                    host = Linkage.keep(26,
                                                                                                                                                                                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBoolean(),
                                                                                                                                                                                            ""),
                                                                                                                                                                                        null);
                                                                                                                                                                                } catch (LinkageError e) {
                                                                                                                                                                                    host = Linkage.keep(26, null, e);
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                            try {
                                                                                                                                                                                // A true result makes getAttribute return this RDN's
                                                                                                                                                                                // value and stop scanning.
                                                                                                                                                                                return (boolean)((CallSite) host.get()).getTarget()
                                                                                                                                                                                    .invokeExact(name, rdnType);
                                                                                                                                                                            } catch (Throwable throwable) {
                                                                                                                                                                                throw Linkage.pass(throwable);
                                                                                                                                                                            }
                                                                                                                                                                        }

                                                                                                                                                                        /**
                                                                                                                                                                         * Slot 27. It supplies the RDN type that
                                                                                                                                                                         * getAttribute passes to sameType.
                                                                                                                                                                         */
                                                                                                                                                                        private static String getTypeOf(
                                                                                                                                                                            final Object object) {
                                                                                                                                                                                Linkage host = Linkage.cells.get(27);
                                                                                                                                                                                if (host == null) {
                                                                                                                                                                                    try {
                                                                                                                                                                                        host = Linkage.keep(27,
                                                                                                                                                                                            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                                                                                                                                                                                                ""),
                                                                                                                                                                                            null);
                                                                                                                                                                                    } catch (LinkageError e) {
                                                                                                                                                                                        host = Linkage.keep(27, null, e);
                                                                                                                                                                                    }
                                                                                                                                                                                }
                                                                                                                                                                                try {
                                                                                                                                                                                    // The (String) cast keeps the exact (Object)String
                                                                                                                                                                                    // type; the result is handed straight to sameType.
                                                                                                                                                                                    return (String)((CallSite) host.get()).getTarget()
                                                                                                                                                                                        .invokeExact(object);
                                                                                                                                                                                } catch (Throwable throwable) {
                                                                                                                                                                                    throw Linkage.pass(throwable);
                                                                                                                                                                                }
                                                                                                                                                                            }

                                                                                                                                                                            /**
                                                                                                                                                                             * Slot 28. It returns the RDN value as Object so
                                                                                                                                                                             * that getAttribute can branch between a String and
                                                                                                                                                                             * a byte array.
                                                                                                                                                                             */
                                                                                                                                                                            private static Object getValueOf(
                                                                                                                                                                                final Object object) {
                                                                                                                                                                                    Linkage host = Linkage.cells.get(28);
                                                                                                                                                                                    if (host == null) {
                                                                                                                                                                                        try {
                                                                                                                                                                                            host = Linkage.keep(28,
                                                                                                                                                                                                Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(),
                                                                                                                                                                                                    ""),
                                                                                                                                                                                                null);
                                                                                                                                                                                        } catch (LinkageError e) {
                                                                                                                                                                                            host = Linkage.keep(28, null, e);
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                    try {
                                                                                                                                                                                        // The value is returned uncast; getAttribute decides
                                                                                                                                                                                        // its type with instanceof.
                                                                                                                                                                                        return ((CallSite) host.get()).getTarget()
                                                                                                                                                                                            .invokeExact(object);
                                                                                                                                                                                    } catch (Throwable throwable) {
                                                                                                                                                                                        throw Linkage.pass(throwable);
                                                                                                                                                                                    }
                                                                                                                                                                                }

                                                                                                                                                                                /**
                                                                                                                                                                                 * Slot 29, shared by toXml and getAttribute to cut
                                                                                                                                                                                 * the content bytes out of an encoded RDN value.
                                                                                                                                                                                 * Unlike the other helpers, its parameters keep
                                                                                                                                                                                 * their real types, byte[] and two ints, because
                                                                                                                                                                                 * invokeExact needs them to match
                                                                                                                                                                                 * bytesIntIntToObject.
                                                                                                                                                                                 */
                                                                                                                                                                                private static Object copyOfRange(
                                                                                                                                                                                    final byte[] original,
                                                                                                                                                                                    final int from,
                                                                                                                                                                                    final int to) {
                                                                                                                                                                                        Linkage host = Linkage.cells.get(29);
                                                                                                                                                                                        if (host == null) {
                                                                                                                                                                                            try {
                                                                                                                                                                                                host = Linkage.keep(29,
                                                                                                                                                                                                    Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", bytesIntIntToObject(),
                                                                                                                                                                                                        ""),
                                                                                                                                                                                                    null);
                                                                                                                                                                                            } catch (LinkageError e) {
                                                                                                                                                                                                host = Linkage.keep(29, null, e);
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                        try {
                                                                                                                                                                                            // In both callers, from is the computed start and to
                                                                                                                                                                                            // is the full array length.
                                                                                                                                                                                            return ((CallSite) host.get()).getTarget()
                                                                                                                                                                                                .invokeExact(original,
                                                                                                                                                                                                    from, to);
                                                                                                                                                                                        } catch (Throwable throwable) {
                                                                                                                                                                                            throw Linkage.pass(throwable);
                                                                                                                                                                                        }
                                                                                                                                                                                    }

                                                                                                                                                                                    /**
                                                                                                                                                                                     * The only call-site type with primitive parameters.
                                                                                                                                                                                     * int here must stay int, because boxing to Integer
                                                                                                                                                                                     * would not match invokeExact.
                                                                                                                                                                                     */
                                                                                                                                                                                    private static MethodType bytesIntIntToObject() {
                                                                                                                                                                                            return MethodType.methodType(Object.class, byte[].class, int.class, int.class);
                                                                                                                                                                                        }

                                                                                                                                                                                        /**
                                                                                                                                                                                         * Slot 30. It turns the builder of the parse-failure
                                                                                                                                                                                         * message into its text.
                                                                                                                                                                                         */
                                                                                                                                                                                        private static String toTextOf2(
                                                                                                                                                                                            final Object object) {
                                                                                                                                                                                                Linkage host = Linkage.cells.get(30);
                                                                                                                                                                                                if (host == null) {
                                                                                                                                                                                                    try {
                                                                                                                                                                                                        host = Linkage.keep(30,
                                                                                                                                                                                                            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                                                                                                                                                                                                                ""),
                                                                                                                                                                                                            null);
                                                                                                                                                                                                    } catch (LinkageError e) {
                                                                                                                                                                                                        host = Linkage.keep(30, null, e);
                                                                                                                                                                                                    }
                                                                                                                                                                                                }
                                                                                                                                                                                                try {
                                                                                                                                                                                                    // Its String result becomes the message of the
                                                                                                                                                                                                    // IllegalStateException that wraps the
                                                                                                                                                                                                    // InvalidNameException.
                                                                                                                                                                                                    return (String)((CallSite) host.get()).getTarget()
                                                                                                                                                                                                        .invokeExact(object);
                                                                                                                                                                                                } catch (Throwable throwable) {
                                                                                                                                                                                                    throw Linkage.pass(throwable);
                                                                                                                                                                                                }
                                                                                                                                                                                            }

                                                                                                                                                                                            /**
                                                                                                                                                                                             * Slot 31. It adds the closing piece of the
                                                                                                                                                                                             * parse-failure message after append4 has added the
                                                                                                                                                                                             * name.
                                                                                                                                                                                             */
                                                                                                                                                                                            private static StringBuilder append3(
                                                                                                                                                                                                final Object stringBuilder,
                                                                                                                                                                                                final Object string) {
                                                                                                                                                                                                    Linkage host = Linkage.cells.get(31);
                                                                                                                                                                                                    if (host == null) {
                                                                                                                                                                                                        try {
                                                                                                                                                                                                            host = Linkage.keep(31,
                                                                                                                                                                                                                Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(),
                                                                                                                                                                                                                    ""),
                                                                                                                                                                                                                null);
                                                                                                                                                                                                        } catch (LinkageError e) {
                                                                                                                                                                                                            host = Linkage.keep(31, null, e);
                                                                                                                                                                                                        }
                                                                                                                                                                                                    }
                                                                                                                                                                                                    try {
                                                                                                                                                                                                        // Returns the builder for toTextOf2, the last step
                                                                                                                                                                                                        // of the parse-failure message.
                                                                                                                                                                                                        return (StringBuilder)((CallSite) host.get()).getTarget()
                                                                                                                                                                                                            .invokeExact(stringBuilder, string);
                                                                                                                                                                                                    } catch (Throwable throwable) {
                                                                                                                                                                                                        throw Linkage.pass(throwable);
                                                                                                                                                                                                    }
                                                                                                                                                                                                }

                                                                                                                                                                                                /**
                                                                                                                                                                                                 * Slot 32, the first append of the parse-failure
                                                                                                                                                                                                 * message, which adds the requested name to the
                                                                                                                                                                                                 * builder seeded with the opening piece.
                                                                                                                                                                                                 */
                                                                                                                                                                                                private static StringBuilder append4(
                                                                                                                                                                                                    final Object stringBuilder,
                                                                                                                                                                                                    final Object string) {
                                                                                                                                                                                                        Linkage host = Linkage.cells.get(32);
                                                                                                                                                                                                        if (host == null) {
                                                                                                                                                                                                            try {
                                                                                                                                                                                                                host = Linkage.keep(32,
                                                                                                                                                                                                                    Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(),
                                                                                                                                                                                                                        ""),
                                                                                                                                                                                                                    null);
                                                                                                                                                                                                            } catch (LinkageError e) {
                                                                                                                                                                                                                host = Linkage.keep(32, null, e);
                                                                                                                                                                                                            }
                                                                                                                                                                                                        }
                                                                                                                                                                                                        try {
                                                                                                                                                                                                            // Its result is the builder that append3 receives
                                                                                                                                                                                                            // next.
                                                                                                                                                                                                            return (StringBuilder)((CallSite) host.get()).getTarget()
                                                                                                                                                                                                                .invokeExact(stringBuilder, string);
                                                                                                                                                                                                        } catch (Throwable throwable) {
                                                                                                                                                                                                            throw Linkage.pass(throwable);
                                                                                                                                                                                                        }
                                                                                                                                                                                                    }

                                                                                                                                                                                                    /**
                                                                                                                                                                                                     * Slot 33, isValid's own counterpart of notBefore,
                                                                                                                                                                                                     * linked separately from slot 0.
                                                                                                                                                                                                     */
                                                                                                                                                                                                    private static Date notBefore2(
                                                                                                                                                                                                        final Object object) {
                                                                                                                                                                                                            Linkage host = Linkage.cells.get(33);
                                                                                                                                                                                                            if (host == null) {
                                                                                                                                                                                                                try {
                                                                                                                                                                                                                    host = Linkage.keep(33,
                                                                                                                                                                                                                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToDate(),
                                                                                                                                                                                                                            ""),
                                                                                                                                                                                                                        null);
                                                                                                                                                                                                                } catch (LinkageError e) {
                                                                                                                                                                                                                    host = Linkage.keep(33, null, e);
                                                                                                                                                                                                                }
                                                                                                                                                                                                            }
                                                                                                                                                                                                            try {
                                                                                                                                                                                                                // The (Date) cast keeps the exact (Object)Date type
                                                                                                                                                                                                                // shared with slots 0, 2 and 34.
                                                                                                                                                                                                                return (Date)((CallSite) host.get()).getTarget()
                                                                                                                                                                                                                    .invokeExact(object);
                                                                                                                                                                                                            } catch (Throwable throwable) {
                                                                                                                                                                                                                throw Linkage.pass(throwable);
                                                                                                                                                                                                            }
                                                                                                                                                                                                        }

                                                                                                                                                                                                        /**
                                                                                                                                                                                                         * Slot 34, isValid's counterpart of notAfter, with
                                                                                                                                                                                                         * its own independent cell.
                                                                                                                                                                                                         */
                                                                                                                                                                                                        private static Date notAfter2(
                                                                                                                                                                                                            final Object object) {
                                                                                                                                                                                                                Linkage host = Linkage.cells.get(34);
                                                                                                                                                                                                                if (host == null) {
                                                                                                                                                                                                                    try {
                                                                                                                                                                                                                        host = Linkage.keep(34,
                                                                                                                                                                                                                            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToDate(),
                                                                                                                                                                                                                                ""),
                                                                                                                                                                                                                            null);
                                                                                                                                                                                                                    } catch (LinkageError e) {
                                                                                                                                                                                                                        host = Linkage.keep(34, null, e);
                                                                                                                                                                                                                    }
                                                                                                                                                                                                                }
                                                                                                                                                                                                                try {
                                                                                                                                                                                                                    // Its Date is read before the comparison in isValid,
                                                                                                                                                                                                                    // even when isAfter2 later returns false.
                                                                                                                                                                                                                    return (Date)((CallSite) host.get()).getTarget()
                                                                                                                                                                                                                        .invokeExact(object);
                                                                                                                                                                                                                } catch (Throwable throwable) {
                                                                                                                                                                                                                    throw Linkage.pass(throwable);
                                                                                                                                                                                                                }
                                                                                                                                                                                                            }

                                                                                                                                                                                                            /**
                                                                                                                                                                                                             * Slot 35. isValid calls it with the current time
                                                                                                                                                                                                             * and the start date, and requires true.
                                                                                                                                                                                                             */
                                                                                                                                                                                                            private static boolean isAfter2(
                                                                                                                                                                                                                final Object object,
                                                                                                                                                                                                                final Object object2) {
                                                                                                                                                                                                                    Linkage host = Linkage.cells.get(35);
                                                                                                                                                                                                                    if (host == null) {
                                                                                                                                                                                                                        try {
                                                                                                                                                                                                                            host = Linkage.keep(35,
                                                                                                                                                                                                                                Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBoolean(),
                                                                                                                                                                                                                                    ""),
                                                                                                                                                                                                                                null);
                                                                                                                                                                                                                        } catch (LinkageError e) {
                                                                                                                                                                                                                            host = Linkage.keep(35, null, e);
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                    }
                                                                                                                                                                                                                    try {
                                                                                                                                                                                                                        // The arguments arrive in the order now, then the
                                                                                                                                                                                                                        // start date; swapping them in isValid would reverse
                                                                                                                                                                                                                        // the test.
                                                                                                                                                                                                                        return (boolean)((CallSite) host.get()).getTarget()
                                                                                                                                                                                                                            .invokeExact(object, object2);
                                                                                                                                                                                                                    } catch (Throwable throwable) {
                                                                                                                                                                                                                        throw Linkage.pass(throwable);
                                                                                                                                                                                                                    }
                                                                                                                                                                                                                }

                                                                                                                                                                                                                /**
                                                                                                                                                                                                                 * Slot 36. It is evaluated only when isAfter2
                                                                                                                                                                                                                 * returned true, with the current time and the end
                                                                                                                                                                                                                 * date.
                                                                                                                                                                                                                 */
                                                                                                                                                                                                                private static boolean isBefore2(
                                                                                                                                                                                                                    final Object object,
                                                                                                                                                                                                                    final Object object2) {
                                                                                                                                                                                                                        Linkage host = Linkage.cells.get(36);
                                                                                                                                                                                                                        if (host == null) {
                                                                                                                                                                                                                            try {
                                                                                                                                                                                                                                host = Linkage.keep(36,
                                                                                                                                                                                                                                    Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBoolean(),
                                                                                                                                                                                                                                        ""),
                                                                                                                                                                                                                                    null);
                                                                                                                                                                                                                            } catch (LinkageError e) {
                                                                                                                                                                                                                                host = Linkage.keep(36, null, e);
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                        try {
                                                                                                                                                                                                                            // A true result here, together with a true result
                                                                                                                                                                                                                            // from isAfter2, makes isValid return true.
                                                                                                                                                                                                                            return (boolean)((CallSite) host.get()).getTarget()
                                                                                                                                                                                                                                .invokeExact(object, object2);
                                                                                                                                                                                                                        } catch (Throwable throwable) {
                                                                                                                                                                                                                            throw Linkage.pass(throwable);
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                    }

                                                                                                                                                                                                                    /**
                                                                                                                                                                                                                     * Slot 37, used by filterAliases. containsIgnoreCase
                                                                                                                                                                                                                     * treats a null result as not containing the marker.
                                                                                                                                                                                                                     */
                                                                                                                                                                                                                    private static String subjectName(
                                                                                                                                                                                                                        final Object object) {
                                                                                                                                                                                                                            Linkage host = Linkage.cells.get(37);
                                                                                                                                                                                                                            if (host == null) {
                                                                                                                                                                                                                                try {
                                                                                                                                                                                                                                    host = Linkage.keep(37,
                                                                                                                                                                                                                                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(),
                                                                                                                                                                                                                                            ""),
                                                                                                                                                                                                                                        null);
                                                                                                                                                                                                                                } catch (LinkageError e) {
                                                                                                                                                                                                                                    host = Linkage.keep(37, null, e);
                                                                                                                                                                                                                                }
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                            try {
                                                                                                                                                                                                                                // The (String) cast matches objectToString; the
                                                                                                                                                                                                                                // certificate is passed as Object.
                                                                                                                                                                                                                                return (String)((CallSite) host.get()).getTarget()
                                                                                                                                                                                                                                    .invokeExact(object);
                                                                                                                                                                                                                            } catch (Throwable throwable) {
                                                                                                                                                                                                                                throw Linkage.pass(throwable);
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                        }

                                                                                                                                                                                                                        /**
                                                                                                                                                                                                                         * Holds one linked result, either a value or a
                                                                                                                                                                                                                         * LinkageError, together with the shared cell array
                                                                                                                                                                                                                         * and the static routines the helpers use to link
                                                                                                                                                                                                                         * and to rethrow.
                                                                                                                                                                                                                         */
                                                                                                                                                                                                                        private static final class Linkage {
                                                                                                                                                                                                                            /**
                                                                                                                                                                                                                             * One cell per helper. Slots 0 to 37 are each used
                                                                                                                                                                                                                             * by exactly one helper, so 38 cells are needed. A
                                                                                                                                                                                                                             * new helper needs a fresh index and a larger array,
                                                                                                                                                                                                                             * and reusing an index would give it another
                                                                                                                                                                                                                             * helper's call site. AtomicReferenceArray publishes
                                                                                                                                                                                                                             * each cell consistently to all threads.
                                                                                                                                                                                                                             */
                                                                                                                                                                                                                            final static AtomicReferenceArray<Linkage> cells =
                                                                                                                                                                                                                                new AtomicReferenceArray<>(
                                                                                                                                                                                                                                    38);

                                                                                                                                                                                                                                /**
                                                                                                                                                                                                                                 * The cached call site or method handle; it is null
                                                                                                                                                                                                                                 * when linking failed.
                                                                                                                                                                                                                                 */
                                                                                                                                                                                                                                final Object value;

                                                                                                                                                                                                                                /**
                                                                                                                                                                                                                                 * The cached failure. When it is set, get() throws
                                                                                                                                                                                                                                 * it instead of returning value.
                                                                                                                                                                                                                                 */
                                                                                                                                                                                                                                final LinkageError failure;

                                                                                                                                                                                                                                /**
                                                                                                                                                                                                                                 * Exactly one of the two fields carries information:
                                                                                                                                                                                                                                 * every caller passes null for either the value or
                                                                                                                                                                                                                                 * the failure.
                                                                                                                                                                                                                                 */
                                                                                                                                                                                                                                Linkage(final Object value,
                                                                                                                                                                                                                                        final LinkageError failure) {
                                                                                                                                                                                                                                    this.value = value;
                                                                                                                                                                                                                                    this.failure = failure;
                                                                                                                                                                                                                                }

                                                                                                                                                                                                                                /**
                                                                                                                                                                                                                                 * Publishes a new holder only if the cell is still
                                                                                                                                                                                                                                 * empty, then returns whatever the cell holds.
                                                                                                                                                                                                                                 * Concurrent callers therefore all end up with the
                                                                                                                                                                                                                                 * first stored result, which may be a failure even
                                                                                                                                                                                                                                 * when this caller succeeded.
                                                                                                                                                                                                                                 */
                                                                                                                                                                                                                                static Linkage keep(final int index,
                                                                                                                                                                                                                                                    final Object value,
                                                                                                                                                                                                                                                    final LinkageError failure) {
                                                                                                                                                                                                                                    cells.compareAndSet(index,
                                                                                                                                                                                                                                        null, new Linkage(value, failure));
                                                                                                                                                                                                                                    return cells.get(index);
                                                                                                                                                                                                                                }

                                                                                                                                                                                                                                /**
                                                                                                                                                                                                                                 * Throws the same cached error object on every call,
                                                                                                                                                                                                                                 * so a link failure is reported identically each
                                                                                                                                                                                                                                 * time and never retried.
                                                                                                                                                                                                                                 */
                                                                                                                                                                                                                                final Object get() {
                                                                                                                                                                                                                                    if (failure != null) {
                                                                                                                                                                                                                                        throw failure;
                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                    return value;
                                                                                                                                                                                                                                }

                                                                                                                                                                                                                                /**
                                                                                                                                                                                                                                 * Runs the bootstrap with the lookup, name, type and
                                                                                                                                                                                                                                 * encoded arguments, then checks that the result is
                                                                                                                                                                                                                                 * a CallSite whose target type equals args[2], the
                                                                                                                                                                                                                                 * type the helper requested. Example: notBefore
                                                                                                                                                                                                                                 * passes objectToDate(), so the linked target must
                                                                                                                                                                                                                                 * have exactly the type (Object)Date.
                                                                                                                                                                                                                                 */
                                                                                                                                                                                                                                static Object callSite(final MethodHandle bootstrapMethod, final Object... args) {
                                                                                                                                                                                                                                    try {
                                                                                                                                                                                                                                        // invokeWithArguments spreads the varargs array into
                                                                                                                                                                                                                                        // bootstrap's four parameters, adapting the argument
                                                                                                                                                                                                                                        // types as needed.
                                                                                                                                                                                                                                        final Object site = bootstrapMethod.invokeWithArguments(args);
                                                                                                                                                                                                                                        if (!(site instanceof CallSite)) {
                                                                                                                                                                                                                                            throw new ClassCastException();
                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                        // Guarantees that a later invokeExact with the
                                                                                                                                                                                                                                        // requested type finds the exact type it expects.
                                                                                                                                                                                                                                        // bootstrap's asType normally already yields that
                                                                                                                                                                                                                                        // type, so this only rejects a differently typed
                                                                                                                                                                                                                                        // site.
                                                                                                                                                                                                                                        if (!((CallSite) site).getTarget().type().equals(args[2])) {
                                                                                                                                                                                                                                            throw new WrongMethodTypeException();
                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                        return site;
                                                                                                                                                                                                                                    } catch (final Error e) {
                                                                                                                                                                                                                                        throw e;
                                                                                                                                                                                                                                    } catch (final Throwable t) {
                                                                                                                                                                                                                                        throw new BootstrapMethodError(t);
                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                }

                                                                                                                                                                                                                                static Object constantValue(final MethodHandle bootstrapMethod, final Object... args) {
                                                                                                                                                                                                                                    try {
                                                                                                                                                                                                                                        if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                                                                                                                                                                                                                                            throw new BootstrapMethodError();
                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
                                                                                                                                                                                                                                    } catch (final Error e) {
                                                                                                                                                                                                                                        throw e;
                                                                                                                                                                                                                                    } catch (final Throwable t) {
                                                                                                                                                                                                                                        throw new BootstrapMethodError(t);
                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                }

                                                                                                                                                                                                                                /**
                                                                                                                                                                                                                                 * Maps a reflective lookup failure to a
                                                                                                                                                                                                                                 * LinkageError. A LinkageError cause is returned as
                                                                                                                                                                                                                                 * it is. Otherwise IllegalAccessException becomes
                                                                                                                                                                                                                                 * IllegalAccessError, NoSuchMethodException becomes
                                                                                                                                                                                                                                 * NoSuchMethodError, NoSuchFieldException becomes
                                                                                                                                                                                                                                 * NoSuchFieldError, and any other exception becomes
                                                                                                                                                                                                                                 * IncompatibleClassChangeError.
                                                                                                                                                                                                                                 */
                                                                                                                                                                                                                                static LinkageError failure(final ReflectiveOperationException e) {
                                                                                                                                                                                                                                    if (e.getCause() instanceof LinkageError)
                                                                                                                                                                                                                                        return (LinkageError) e.getCause();
                                                                                                                                                                                                                                    LinkageError result = new IncompatibleClassChangeError(e.getMessage());
                                                                                                                                                                                                                                    if (e instanceof IllegalAccessException)
                                                                                                                                                                                                                                        result = new IllegalAccessError(e.getMessage());
                                                                                                                                                                                                                                    if (e instanceof NoSuchMethodException)
                                                                                                                                                                                                                                        result = new NoSuchMethodError(e.getMessage());
                                                                                                                                                                                                                                    if (e instanceof NoSuchFieldException)
                                                                                                                                                                                                                                        result = new NoSuchFieldError(e.getMessage());
                                                                                                                                                                                                                                    // The new error keeps the underlying cause when
                                                                                                                                                                                                                                    // there is one, and otherwise the reflective
                                                                                                                                                                                                                                    // exception itself, so the original message and
                                                                                                                                                                                                                                    // stack trace stay reachable.
                                                                                                                                                                                                                                    result.initCause(e.getCause() == null ? e : e.getCause());
                                                                                                                                                                                                                                    return result;
                                                                                                                                                                                                                                }

                                                                                                                                                                                                                                /**
                                                                                                                                                                                                                                 * Generic rethrow: at each call site T is inferred
                                                                                                                                                                                                                                 * as RuntimeException, so the compiler accepts
                                                                                                                                                                                                                                 * rethrowing a checked throwable without a throws
                                                                                                                                                                                                                                 * clause, and the unchecked cast is erased at run
                                                                                                                                                                                                                                 * time. Declaring a RuntimeException result lets
                                                                                                                                                                                                                                 * callers write throw Linkage.pass(t), although the
                                                                                                                                                                                                                                 * method always throws.
                                                                                                                                                                                                                                 */
                                                                                                                                                                                                                                static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
                                                                                                                                                                                                                                    throw (T) t;
                                                                                                                                                                                                                                }
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                        }
