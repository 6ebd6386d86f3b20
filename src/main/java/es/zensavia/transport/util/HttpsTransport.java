/*
 * Sends one POST request over HTTPS using a key store built from Base64-decoded bytes, writes the
 * request as byte segments separated by a repeated separator array, and returns the response text
 * only when the status is 200. Almost every library call goes through a private wrapper method. On
 * its first use, the wrapper runs the bootstrap method to resolve its target from encoded text,
 * then caches the resulting call site in its own slot of Linkage.cells, and later calls reuse that
 * slot. A failed link is cached in the same way, so that slot rethrows the same error on every
 * later call. In post, the connection is configured before its output stream is taken, and the
 * response is read only after the output block has finished and closed the stream.
 */
package es.zensavia.transport.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpsTransport {
	
	/**
	 * Used only on the non-200 path, to record the response text before the exception is thrown.
	 */
	private static final Logger log = LoggerFactory.getLogger(HttpsTransport.class);

    /**
     * headers must not be null, because its entrySet is iterated; an empty map adds no headers.
     * The key store, both factories, the SSL context and the socket factory are rebuilt on every
     * call, and nothing is cached between calls.
     */
    public static String post(String strEndPoint, String httpTransportType, String message, int connectTimeout, int readTimeout, Map<String, String> headers) throws IOException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException,
            KeyManagementException {

        char[] password = (char[]) toPassword(i$f.B(""));

        KeyStore keyStore;

        // The decoded bytes are wrapped in an in-memory stream, so the store is loaded from memory
        // rather than from a file.
        byte[] keyBytes = Base64.decodeBase64(i$f.B(""));
        ByteArrayInputStream keyContents = new ByteArrayInputStream(keyBytes);

        // This one store object is loaded once and then handed to both the key-manager factory and
        // the trust-manager factory.
        keyStore = newKeyStore(i$f.B(""));
        loadKeyStore(keyStore, keyContents, password);

        KeyManagerFactory keyManagerFactory = newKeyManagerFactory(i$f.B(""));
        initKeyManagerFactory(keyManagerFactory, keyStore, password);

        TrustManagerFactory trustManagerFactory = newTrustManagerFactory(i$f.B(""));
        initTrustManagerFactory(trustManagerFactory, keyStore);

        SSLContext sslContext = newSslContext(i$f.B(""));
        // The two arrays come back from their wrappers typed as Object and are cast here, so a
        // wrong array type fails at this line. The fourth argument is passed as null.
        initSslContext(sslContext, (KeyManager[]) keyManagersOf(keyManagerFactory), (TrustManager[]) trustManagersOf(trustManagerFactory), null);
        SSLSocketFactory socketFactory = socketFactoryOf(sslContext);

        String strDate = formatTime(currentTime());
		
		byte[] boundaryBytes = (byte[]) keyedBytes(i$f.B(""), i$f.B(""));
		// The message is turned into bytes before the connection is opened, so a failure here
		// happens before any network work.
		byte[] bodyBytes = (byte[]) payloadBytes(message, i$f.B(""));

        // A malformed endpoint throws MalformedURLException, an IOException, here, after the key
        // material has already been built.
        URL url = new URL(strEndPoint);
        // The cast requires an HttpsURLConnection; any other URLConnection type returned for the
        // endpoint fails here with ClassCastException.
        HttpsURLConnection conn = (HttpsURLConnection) openConnection(url);


        // Caller headers are applied first, in the map's iteration order, and before any property
        // set by this method.
        for(Map.Entry<String, String> header: headers.entrySet()){
            setHeader(conn, header.getKey(), header.getValue());
        }

        setSocketFactory(conn, socketFactory);
        // The verifier looks up the process-wide default verifier on each check rather than
        // capturing it now, so whichever default is installed at handshake time decides.
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
        setHostnameVerifier(conn, hostnameVerifier);
        setConnectTimeout(conn, connectTimeout);
        setReadTimeout(conn, readTimeout);
        setDoOutput(conn, true);

        // The property value is a fixed prefix followed by strDate.
        String contentType = builderToString(append(new StringBuilder(i$f.B("")), strDate));
        setProperty(conn, i$f.B(""), contentType);

        OutputStream out = getOutputStream(conn);
        Throwable outFailure = null;
        try {
            try {
                // First segment: a prefix plus strDate, built into a String, converted to bytes by
                // the slot-29 call together with a second argument, and written before the first
                // separator.
                writeBytes(out, (byte[]) digest(builderToStringOf(appendTo(new StringBuilder(i$f.B("")), strDate)), i$f.B("")));
                writeBytesTo(out, boundaryBytes);
			
                // Second segment: the caller's httpTransportType placed between a prefix and a
                // suffix, then converted to bytes the same way.
                writeBytesAgain(out, (byte[]) combine(builderToStringAgain(appendAgain(appendOnce(new StringBuilder(i$f.B("")), httpTransportType), i$f.B(""))), i$f.B("")));
                writeBytesOnce(out, boundaryBytes);
			
                // Third segment: built only from values fetched here, with no caller data in it.
                writeBytesTwice(out, (byte[]) combineAgain(i$f.B(""), i$f.B("")));
                writeBytesThird(out, boundaryBytes);
			
                writeBytesFourth(out, boundaryBytes);
                writeBytesFifth(out, bodyBytes);
                writeBytesAfterBody(out, boundaryBytes);
                // The stream is flushed after the body and its closing separator, before the
                // trailing segment is written.
                flush(out);
			
                // Trailing segment: a prefix, strDate and a suffix, so the same timestamp text
                // appears at both ends of the request.
                writeBytesSixth(out, (byte[]) combineThird(builderToStringFourth(appendFourth(appendFifth(new StringBuilder(i$f.B("")), strDate), i$f.B(""))), i$f.B("")));
                writeBytesSeventh(out, boundaryBytes);
			
                flushAgain(out);
                closeAfterFlush(out);
            } catch (Throwable t) {
                // The failure is recorded so that the outer catch attaches close errors to it as
                // suppressed instead of replacing it.
                outFailure = t;
                throw t;
            }
        }
		catch (Throwable t) {
            // out comes from getOutputStream, so this null check only guards the close calls.
            if (out != null)
            {
                if (outFailure != null) {
                    try {
                        close(out);
                    } catch (Throwable suppressed) {
                        addSuppressed(outFailure, suppressed);
                    }
                } else {
                    closeAgain(out);
                }
            }
            // This rethrow compiles because of precise rethrow, since the try body declares no
            // checked exceptions. At runtime, a checked exception passed through Linkage.pass can
            // still arrive here and leave post unwrapped.
            throw t;
        }
        if (out != null)
        {
            // Normal-path close, reached only when every write above succeeded.
            closeFinal(out);
        }
        // The response code is read only after the request stream block has completed.
        int responseCode = responseCode(conn);
        InputStream in = inputStream(conn);
        // The same manual try-with-resources pattern as the output block, applied to the response
        // stream.
        Throwable inFailure = null;
        String strResponse = null;
        try {
            try {
                // The whole body is read into one String as UTF-8, whatever charset the server
                // declares.
                strResponse = IOUtils.toString(in, StandardCharsets.UTF_8);
            } catch (Throwable t) {
                // Recorded so that a later close failure is attached to this read failure rather
                // than hiding it.
                inFailure = t;
                throw t;
            }
        }
		catch (Throwable t) {
            if (in != null)
            {
                if (inFailure != null) {
                    try {
                        closeInput(in);
                    } catch (Throwable suppressed) {
                        addSuppressedInput(inFailure, suppressed);
                    }
                } else {
                    closeInputAgain(in);
                }
            }
            throw t;
        }
        if (in != null)
        {
            // Normal-path close of the response stream after a full read.
            closeInputFinal(in);
        }
        // Only exactly 200 counts as success. For example, a 201 or a 204 response still falls
        // through to the logging and exception below, even though its body was read.
        if(responseCode == HttpURLConnection.HTTP_OK){
            return strResponse;
        }
        // The response body is logged through a pattern argument before the failure is raised.
        log.error(i$f.B(""), strResponse);
        // The message joins a prefix, the endpoint, a separator and the numeric code; for example,
        // status 500 is appended as the digits 500.
        throw new RuntimeException(builderToStringFifth(appendInt(appendSixth(appendSeventh(new StringBuilder(i$f.B("")), strEndPoint), i$f.B("")), responseCode)));
    }


    /**
     * Bootstrap for the call sites below: decodes the target class, member name and descriptor
     * from the encoded text, keyed by the first eight characters of the site name.
     */
    private static Object bootstrap(Object lookup, Object keyText, Object type, Object cipherText) {
        int state = 0;

        while (state == 0) {
            try {
                state = 2;

                // The four accumulators start at zero on every call, so the keystream depends only
                // on the key and on the character position.
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;

                int[] key = new int[4];

                // keyText may be a char[] or a String. The first cast is tried, and a
                // ClassCastException switches to the String path. Any other type makes the second
                // cast fail, which also ends in BootstrapMethodError.
                char[] keyChars;
                try {
                    keyChars = (char[]) keyText;
                } catch (ClassCastException e) {
                    keyChars = ((String) keyText).toCharArray();
                }
                // Each pair of characters packs into one int, with the even-position char in the
                // low 16 bits and the odd one shifted into the high 16. For example, chars 0x0041
                // and 0x0042 give 0x00420041. A key shorter than eight characters throws
                // ArrayIndexOutOfBoundsException here and ends in BootstrapMethodError, and
                // characters after the eighth are ignored.
                key[0] = (keyChars[1] << 16) | keyChars[0];
                key[1] = (keyChars[3] << 16) | keyChars[2];
                key[2] = (keyChars[5] << 16) | keyChars[4];
                key[3] = (keyChars[7] << 16) | keyChars[6];

                // When cipherText is a char[], decoding happens in that same array, so the
                // caller's array is overwritten. A String is first copied by toCharArray and stays
                // unchanged.
                char[] data;
                try {
                    data = (char[]) cipherText;
                } catch (ClassCastException e) {
                    data = ((String) cipherText).toCharArray();
                }

                int limit = data.length;
                // At positions 0, 8, 16 and so on, the accumulators are advanced before that block
                // of eight characters is processed. They are never reset, so each block's
                // keystream depends on every block before it.
                for (int index = 0; index < limit; index++) {
                    if (index % 8 == 0) {
                        // Each of the 48 rounds feeds a shifted and XORed form of one accumulator,
                        // plus the key word chosen by i % 4 and the round number i, into its
                        // partner. Int overflow wraps silently, and the output depends on that
                        // wrapping.
                        for (int i = 0; i <= 47; i++) {
                            b += a + ((a << 6) ^ (a >> 8)) + (key[i % 4] + i);
                            a += b + ((b << 6) ^ (b >> 8)) + (key[i % 4] + i);
                            d += c + ((c << 6) ^ (c >> 8)) + (key[i % 4] + i);
                            c += d + ((d << 6) ^ (d >> 8)) + (key[i % 4] + i);
                        }
                    }
                    // Positions 0 and 4 use the high 16 bits of a, positions 1 and 5 the low 16
                    // bits of b (the char cast drops the rest), positions 2 and 6 the high half of
                    // c, and positions 3 and 7 the low half of d. Because the step is an XOR,
                    // running the same keystream over the output restores the input.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) ((a >> 16) ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (b ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) ((c >> 16) ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (d ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) ((a >> 16) ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (b ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) ((c >> 16) ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (d ^ data[index]);
                            break;
                        // Never reached, because index % 8 is always 0 through 7 for a
                        // non-negative index.
                        default:
                            break;
                    }
                }

                // data[1] holds the class-name length n, and the name occupies positions 2 through
                // n+1. Class.forName resolves it with this class's own loader.
                final Class target = Class.forName(new String(data, 2, data[1]));

                MethodHandle handle;
                // A first character of 184 selects a static lookup. Any other value selects a
                // virtual lookup, where the receiver becomes the first parameter of the handle.
                switch (data[0]) {
                    case 184: {
                        // data[n+2] holds the method-name length m, and the name follows it. For
                        // example, with n = 5 and m = 3, the class is at 2 to 6, m is at 7, the
                        // method name is at 8 to 10, and the descriptor runs from 11 to the end,
                        // with length data.length - 11.
                        final String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
                        // The descriptor is parsed against this class's loader, so every type it
                        // names must be visible to that loader, or parsing throws and linking
                        // fails.
                        final MethodType methodType = MethodType.fromMethodDescriptorString(
                                new String(data, data[1] + data[data[1] + 2] + 3,
                                        data.length - (data[1] + data[data[1] + 2] + 3)),
                                HttpsTransport.class.getClassLoader()
                        );
                        // Resolution uses the access rights of the Lookup passed in; each wrapper
                        // creates that Lookup inside this class.
                        handle = ((MethodHandles.Lookup) lookup).findStatic(target, methodName, methodType);
                        break;
                    }
                    default: {
                        final String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
                        final MethodType methodType = MethodType.fromMethodDescriptorString(
                                new String(data, data[1] + data[data[1] + 2] + 3,
                                        data.length - (data[1] + data[data[1] + 2] + 3)),
                                HttpsTransport.class.getClassLoader()
                        );
                        handle = ((MethodHandles.Lookup) lookup).findVirtual(target, methodName, methodType);
                        break;
                    }
                }
                // asType adapts the found handle to the call-site type, casting Object parameters
                // to the real types on each invocation. A wrongly typed argument therefore fails
                // with ClassCastException when the wrapper is called, not at link time. The
                // constant call site never changes its target afterwards.
                return new ConstantCallSite(handle.asType((MethodType) type));

            } catch (Exception e) {
                // This covers reflective lookup failures, bad descriptors, index errors from short
                // data, and failed casts of the two text arguments.
                state = 1;
            }
        }

        throw new BootstrapMethodError();
    }

    /**
     * Wrapper for slot 0, the pattern every wrapper below follows. It reads the cached cell, links
     * it on first use, then calls invokeExact. Because value is declared Object and the result is
     * used uncast, the call's static type is Object to Object, which must equal objectToObject, or
     * invokeExact throws WrongMethodTypeException.
     */
    private static Object toPassword(final Object value)
    {
        // The slot is read without a lock, so two threads may both link it; keep lets only the
        // first stored cell survive, and both threads then use that cell.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The site is built from the bootstrap handle, this class's Lookup, a name text,
                // the expected MethodType and an encoded text, in that order. Linkage.site checks
                // the result against the third of these.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
            } catch (LinkageError error) {
                // A LinkageError is cached, so this slot fails with the same error on every later
                // call, with no retry.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // get throws any cached LinkageError before the target is reached.
            return ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown) {
            // pass rethrows whatever the target threw, including checked exceptions, unchanged and
            // unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The bootstrap handle is cached in slot 1, and every wrapper's first call comes through here.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage l = Linkage.cells.get(1);
        if (l != null) {
			return (MethodHandle) l.get();
        }
		try {
			// findStatic needs bootstrapType to match the bootstrap signature exactly, so changing
			// either one alone makes every link fail.
			l = Linkage.keep(1, MethodHandles.lookup().findStatic(HttpsTransport.class, "bootstrap", bootstrapType()), null);
		}
		catch (LinkageError e2) {
			l = Linkage.keep(1, null, e2);
		}
		catch (ReflectiveOperationException cause) {
			// Reflective exceptions are turned into the matching LinkageError, because keep caches
			// only LinkageError failures.
			l = Linkage.keep(1, null, Linkage.failure(cause));
		}
		return (MethodHandle) l.get();
    }

    /**
     * Four Object parameters and an Object return, matching the bootstrap method and the four
     * arguments that each wrapper passes to Linkage.site.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    /**
     * Shared by slots 0, 10 and 11.
     */
    private static MethodType objectToObject() {
        return MethodType.methodType(Object.class, Object.class);
    }

    /**
     * Slot 2. The char[] parameter stays typed as char[] in objectObjectCharsToVoid, so its
     * declared type here must not be widened.
     */
    private static void loadKeyStore(final Object arg1, final Object arg2, final char[] arg3) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectCharsToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by slots 2 and 4.
     */
    private static MethodType objectObjectCharsToVoid() {
        return MethodType.methodType(void.class, Object.class, Object.class, char[].class);
    }

    /**
     * Slot 3. The (KeyStore) cast on the result is part of the invokeExact type and must match
     * objectToKeyStore.
     */
    private static KeyStore newKeyStore(Object type) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToKeyStore(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (KeyStore) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 3.
     */
    private static MethodType objectToKeyStore() {
        return MethodType.methodType(KeyStore.class, Object.class);
    }

    /**
     * Slot 4, with the same three-argument shape as slot 2 but linked separately, so it can
     * resolve to a different target.
     */
    private static void initKeyManagerFactory(Object manager, final Object store, final char[] password) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectCharsToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(manager, store, password);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 5. The cast on the result fixes the return type that invokeExact checks.
     */
    private static KeyManagerFactory newKeyManagerFactory(Object alg) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToKeyManagerFactory(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (KeyManagerFactory) ((CallSite) linked.get()).getTarget().invokeExact(alg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 5.
     */
    private static MethodType objectToKeyManagerFactory() {
        return MethodType.methodType(KeyManagerFactory.class, Object.class);
    }

    /**
     * Slot 6, with two Object arguments and no result.
     */
    private static void initTrustManagerFactory(final Object manager, final Object store) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(manager, store);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by slots 6, 19, 20, 55 and 61.
     */
    private static MethodType twoObjectsToVoid() {
        return MethodType.methodType(void.class, Object.class, Object.class);
    }

    /**
     * Slot 7. The TrustManagerFactory cast must match objectToTrustManagerFactory.
     */
    private static TrustManagerFactory newTrustManagerFactory(Object alg) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToTrustManagerFactory(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (TrustManagerFactory) ((CallSite) linked.get()).getTarget().invokeExact(alg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 7.
     */
    private static MethodType objectToTrustManagerFactory() {
        return MethodType.methodType(TrustManagerFactory.class, Object.class);
    }

    /**
     * Slot 8. The array parameters keep their exact array types in contextInitType, while the last
     * Object argument may be null, as post passes it.
     */
    private static void initSslContext(Object context, final KeyManager[] keyManagers, TrustManager[] trusts, final Object arg4) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contextInitType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(context, keyManagers, trusts, arg4);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 8.
     */
    private static MethodType contextInitType() {
        return MethodType.methodType(void.class, Object.class, KeyManager[].class, TrustManager[].class, Object.class);
    }

    /**
     * Slot 9, returning an SSLContext that post initializes through slot 8.
     */
    private static SSLContext newSslContext(Object protocol) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToSslContext(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (SSLContext) ((CallSite) linked.get()).getTarget().invokeExact(protocol);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 9.
     */
    private static MethodType objectToSslContext() {
        return MethodType.methodType(SSLContext.class, Object.class);
    }

    /**
     * Slot 10. It returns Object, and post casts the result to KeyManager[].
     */
    private static Object keyManagersOf(Object manager) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(manager);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 11. It returns Object, and post casts the result to TrustManager[].
     */
    private static Object trustManagersOf(Object manager) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(manager);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 12; the SSLSocketFactory cast must match objectToSocketFactory.
     */
    private static SSLSocketFactory socketFactoryOf(Object context) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToSocketFactory(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (SSLSocketFactory) ((CallSite) linked.get()).getTarget().invokeExact(context);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 12.
     */
    private static MethodType objectToSocketFactory() {
        return MethodType.methodType(SSLSocketFactory.class, Object.class);
    }

    /**
     * Slot 13. The parameter must stay a primitive long, because invokeExact does not box to match
     * the call-site type.
     */
    private static String formatTime(long time) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToString(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(time);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 13.
     */
    private static MethodType longToString() {
        return MethodType.methodType(String.class, long.class);
    }

    /**
     * Slot 14, with no arguments. The (long) cast makes the static return type primitive long, as
     * noArgsToLong requires.
     */
    private static long currentTime() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToLong(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 14.
     */
    private static MethodType noArgsToLong() {
        return MethodType.methodType(long.class);
    }

    /**
     * Slot 15, with two Object arguments and an Object result that post casts to byte[].
     */
    private static Object keyedBytes(Object label, Object charset) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToObject(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(label, charset);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by slots 15, 16, 29, 34, 40 and 47.
     */
    private static MethodType twoObjectsToObject() {
        return MethodType.methodType(Object.class, Object.class, Object.class);
    }

    /**
     * Slot 16. The caller's message passes through unchanged as the first argument.
     */
    private static Object payloadBytes(Object message, Object charset) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToObject(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(message, charset);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 17. It returns a URLConnection, which post then casts.
     */
    private static URLConnection openConnection(Object url) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToUrlConnection(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (URLConnection) ((CallSite) linked.get()).getTarget().invokeExact(url);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 17.
     */
    private static MethodType objectToUrlConnection() {
        return MethodType.methodType(URLConnection.class, Object.class);
    }

    /**
     * Slot 18, taking three Object arguments; post calls it once per header entry.
     */
    private static void setHeader(final Object connection, final Object name, final Object value) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(connection, name, value);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by slots 18 and 24.
     */
    private static MethodType threeObjectsToVoid() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
    }

    /**
     * Slot 19, which receives the connection and the socket factory.
     */
    private static void setSocketFactory(Object connection, final Object factory) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(connection, factory);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 20, which receives the connection and the verifier built in post.
     */
    private static void setHostnameVerifier(Object connection, final Object verifier) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(connection, verifier);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 21. The int stays primitive to match objectIntToVoid.
     */
    private static void setConnectTimeout(Object connection, final int timeout) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(connection, timeout);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by slots 21 and 22.
     */
    private static MethodType objectIntToVoid() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }

    /**
     * Slot 22, with the same shape as slot 21 but linked separately.
     */
    private static void setReadTimeout(final Object connection, final int timeout) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(connection, timeout);
        }
        catch (Throwable throwable2) {
            throw Linkage.pass(throwable2);
        }
    }

    /**
     * Slot 23. The boolean stays primitive to match objectBooleanToVoid.
     */
    private static void setDoOutput(Object connection, final boolean b) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(connection, b);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 23.
     */
    private static MethodType objectBooleanToVoid() {
        return MethodType.methodType(void.class, Object.class, boolean.class);
    }

    /**
     * Slot 24, with the same three-argument shape as slot 18.
     */
    private static void setProperty(Object connection, final Object name, final Object value) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(connection, name, value);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 25. The String cast must match objectToString.
     */
    private static String builderToString(Object builder) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by slots 25, 30, 35, 48 and 64.
     */
    private static MethodType objectToString() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Slot 26. It returns the StringBuilder that the next call in the chain receives.
     */
    private static StringBuilder append(Object builder, final Object value) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        }
        catch (Throwable throwable2) {
            throw Linkage.pass(throwable2);
        }
    }

    /**
     * Shared by slots 26, 31, 36, 37, 49, 50, 66 and 67.
     */
    private static MethodType twoObjectsToStringBuilder() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Slot 27. It returns the stream that post writes to and closes.
     */
    private static OutputStream getOutputStream(Object connection) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToOutputStream(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (OutputStream) ((CallSite) linked.get()).getTarget().invokeExact(connection);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 27.
     */
    private static MethodType objectToOutputStream() {
        return MethodType.methodType(OutputStream.class, Object.class);
    }

    /**
     * Slot 28. The byte[] parameter keeps its array type in objectBytesToVoid.
     */
    private static void writeBytes(final Object output, final byte[] data) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(output, data);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by slots 28, 32, 33, 38, 39, 41, 42, 43, 44, 46 and 51. Each of those wrappers still
     * links its own slot.
     */
    private static MethodType objectBytesToVoid() {
        return MethodType.methodType(void.class, Object.class, byte[].class);
    }

    /**
     * Slot 29, with two Object arguments and an Object result.
     */
    private static Object digest(Object message, Object charset) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToObject(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(message, charset);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 30, with the same shape as slot 25.
     */
    private static String builderToStringOf(Object builder) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 31, used in the first segment's builder chain.
     */
    private static StringBuilder appendTo(Object builder, final Object value) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        }
        catch (Throwable throwable2) {
            throw Linkage.pass(throwable2);
        }
    }

    /**
     * Slot 32, which writes the first separator.
     */
    private static void writeBytesTo(final Object out, final byte[] bytes) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, bytes);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 33, which writes the second segment.
     */
    private static void writeBytesAgain(final Object out, final byte[] data) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, data);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 34, which turns the second segment's text into bytes.
     */
    private static Object combine(Object text, Object charset) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToObject(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(text, charset);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 35, with the same shape as slot 25.
     */
    private static String builderToStringAgain(Object builder) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 36; in post it receives the builder returned by slot 37.
     */
    private static StringBuilder appendAgain(Object builder, final Object text) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
        }
        catch (Throwable throwable2) {
            throw Linkage.pass(throwable2);
        }
    }

    /**
     * Slot 37, the first append in the second segment's chain.
     */
    private static StringBuilder appendOnce(Object builder, final Object entry) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, entry);
        }
        catch (Throwable throwable2) {
            throw Linkage.pass(throwable2);
        }
    }

    /**
     * Slot 38, which writes the separator after the second segment.
     */
    private static void writeBytesOnce(final Object stream, final byte[] data) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream, data);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 39, which writes the third segment.
     */
    private static void writeBytesTwice(final Object stream, final byte[] data) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream, data);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 40, which produces the third segment's bytes from two values.
     */
    private static Object combineAgain(Object value, Object charset) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToObject(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(value, charset);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 41, which writes the separator after the third segment.
     */
    private static void writeBytesThird(final Object sink, final byte[] data) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(sink, data);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 42, which writes the second of the two consecutive separators.
     */
    private static void writeBytesFourth(final Object channel, final byte[] value) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(channel, value);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 43, which writes the body bytes.
     */
    private static void writeBytesFifth(final Object pipe, final byte[] data) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(pipe, data);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 44, which writes the separator after the body.
     */
    private static void writeBytesAfterBody(final Object pipe, final byte[] data) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(pipe, data);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 45, with one Object argument and no result.
     */
    private static void flush(Object target) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by slots 45, 52, 53, 54, 56, 57, 60, 62 and 63.
     */
    private static MethodType objectToVoid() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * Slot 46, which writes the trailing segment.
     */
    private static void writeBytesSixth(final Object writer, final byte[] data) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(writer, data);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 47, which produces the trailing segment's bytes.
     */
    private static Object combineThird(Object value, Object charset) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToObject(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(value, charset);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 48, with the same shape as slot 25.
     */
    private static String builderToStringFourth(Object builder) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 49; in post it receives the builder returned by slot 50.
     */
    private static StringBuilder appendFourth(Object builder, final Object data) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, data);
        }
        catch (Throwable throwable2) {
            throw Linkage.pass(throwable2);
        }
    }

    /**
     * Slot 50, the first append in the trailing segment's chain.
     */
    private static StringBuilder appendFifth(Object builder, final Object payload) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, payload);
        }
        catch (Throwable throwable2) {
            throw Linkage.pass(throwable2);
        }
    }

    /**
     * Slot 51, which writes the final separator.
     */
    private static void writeBytesSeventh(final Object channel, final byte[] value) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBytesToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(channel, value);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 52, the second flush call in the output block.
     */
    private static void flushAgain(Object stream) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 53, the close inside the output block.
     */
    private static void closeAfterFlush(Object channel) {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(channel);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 54, used only when a write has already failed.
     */
    private static void close(Object channel) {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(channel);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 55, which attaches a close failure to the output failure.
     */
    private static void addSuppressed(final Object target, final Object value) {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 56, the close in the else branch of the output catch.
     */
    private static void closeAgain(Object stream) {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 57, the close after the output block completes normally.
     */
    private static void closeFinal(Object channel) {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage.keep(57, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(57, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(channel);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 58. The (int) cast gives the primitive return that objectToInt requires.
     */
    private static int responseCode(Object connection) {
        Linkage linked = Linkage.cells.get(58);
        if (linked == null) {
            try {
                linked = Linkage.keep(58, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(58, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(connection);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 58.
     */
    private static MethodType objectToInt() {
        return MethodType.methodType(int.class, Object.class);
    }

    /**
     * Slot 59, which returns the stream that the response is read from.
     */
    private static InputStream inputStream(Object connection) {
        Linkage linked = Linkage.cells.get(59);
        if (linked == null) {
            try {
                linked = Linkage.keep(59, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInputStream(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(59, null, error);
            }
        }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(connection);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Expected type for slot 59.
     */
    private static MethodType objectToInputStream() {
        return MethodType.methodType(InputStream.class, Object.class);
    }

    /**
     * Slot 60, used only when reading the response has failed.
     */
    private static void closeInput(Object resource) {
        Linkage linked = Linkage.cells.get(60);
        if (linked == null) {
            try {
                linked = Linkage.keep(60, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(60, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(resource);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 61, which attaches a close failure to the read failure.
     */
    private static void addSuppressedInput(final Object stream, final Object value) {
        Linkage linked = Linkage.cells.get(61);
        if (linked == null) {
            try {
                linked = Linkage.keep(61, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(61, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream, value);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 62, the close in the else branch of the input catch.
     */
    private static void closeInputAgain(Object input) {
        Linkage linked = Linkage.cells.get(62);
        if (linked == null) {
            try {
                linked = Linkage.keep(62, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(62, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(input);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 63, the close after a successful read.
     */
    private static void closeInputFinal(Object stream) {
        Linkage linked = Linkage.cells.get(63);
        if (linked == null) {
            try {
                linked = Linkage.keep(63, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(63, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 64, which builds the exception message text.
     */
    private static String builderToStringFifth(Object builder) {
        Linkage linked = Linkage.cells.get(64);
        if (linked == null) {
            try {
                linked = Linkage.keep(64, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 65. The int stays primitive to match objectIntToStringBuilder.
     */
    private static StringBuilder appendInt(Object builder, final int value) {
        Linkage linked = Linkage.cells.get(65);
        if (linked == null) {
            try {
                linked = Linkage.keep(65, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToStringBuilder(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(65, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        }
        catch (Throwable throwable2) {
            throw Linkage.pass(throwable2);
        }
    }

    /**
     * Expected type for slot 65.
     */
    private static MethodType objectIntToStringBuilder() {
        return MethodType.methodType(StringBuilder.class, Object.class, int.class);
    }

    /**
     * Slot 66, which appends the separator text after the endpoint.
     */
    private static StringBuilder appendSixth(Object builder, final Object piece) {
        Linkage linked = Linkage.cells.get(66);
        if (linked == null) {
            try {
                linked = Linkage.keep(66, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(66, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, piece);
        }
        catch (Throwable throwable2) {
            throw Linkage.pass(throwable2);
        }
    }

    /**
     * Slot 67, the highest index. cells holds 68 entries, covering 0 to 67, so a new wrapper needs
     * a larger array.
     */
    private static StringBuilder appendSeventh(Object builder, final Object fragment) {
        Linkage linked = Linkage.cells.get(67);
        if (linked == null) {
            try {
                linked = Linkage.keep(67, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(67, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, fragment);
        }
        catch (Throwable throwable2) {
            throw Linkage.pass(throwable2);
        }
    }

    /**
     * Per-position cache of linked call sites (or of the linkage error that occurred).
     */
    private static final class Linkage
    {
        /**
         * Shared by all threads. Each index holds at most one cell for the life of the class,
         * because cells are only ever set from null.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * The linked object, either a CallSite or the bootstrap MethodHandle; null when linking
         * failed.
         */
        final Object value;
        /**
         * The failure to rethrow on every use; null when linking succeeded.
         */
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores the new cell only if the slot is still empty, and the following
         * read returns whichever cell won. A thread that loses a race discards its own result and
         * uses the first one stored.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            final Linkage cell = new Linkage(value, error);
            Linkage.cells.compareAndSet(index, null, cell);
            return Linkage.cells.get(index);
        }
        
        /**
         * Throws the cached error instead of returning, so a failed slot fails in the same way on
         * every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * arguments[2] must be the expected MethodType, because the target type is compared with
         * it below.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The bootstrap already adapts its handle with asType to the given type, so a
                // mismatch here means the bootstrap returned a site of some other shape.
                if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error cause) {
                // Errors, including LinkageError, pass through unchanged so that the wrappers can
                // cache them.
                throw cause;
            }
            catch (Throwable cause2) {
                // Any other failure is wrapped in BootstrapMethodError, which is a LinkageError
                // and so can be cached too.
                throw new BootstrapMethodError(cause2);
            }
        }
        
        /**
         * Needs a bootstrap with at least two parameters, the first being MethodHandles.Lookup;
         * otherwise it throws BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // The identity handle for the class in arguments[2] converts the bootstrap's
                    // result to that class, so a result of another type throws.
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            }
            catch (Error cause) {
                throw cause;
            }
            catch (Throwable cause2) {
                throw new BootstrapMethodError(cause2);
            }
        }
        
        /**
         * If the reflective exception wraps a LinkageError, that error is returned as is.
         * Otherwise the error kind follows the exception type, with IncompatibleClassChangeError
         * as the fallback.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the inner cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }
        
        /**
         * Because T is erased, the cast is unchecked, and checked exceptions are thrown without
         * being declared. The RuntimeException return type lets callers write throw pass(t),
         * although the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
        
        static {
            // The 68 slots match indices 0 to 67: slot 0 is toPassword, slot 1 is the bootstrap
            // handle, and each later index belongs to one wrapper.
            cells = new AtomicReferenceArray<Linkage>(68);
        }
    }

}
