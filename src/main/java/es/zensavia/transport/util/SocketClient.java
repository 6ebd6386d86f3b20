/*
 * Sends a text message over a TCP socket and returns the reply. It uses either a TLS socket built
 * from a Base64-decoded key store or a plain socket, chosen by the static useSsl flag. request
 * either builds the TLS setup or hands off to plainRequest, and both paths reach exchange, which
 * writes the message, reads the reply line by line and closes both streams. Nearly every library
 * call goes through a private wrapper that links a CallSite through bootstrap on first use and
 * caches it in its own numbered cell of Linkage.cells. Each wrapper's index must therefore stay
 * unique and below 41. A failed link is cached as well, so every later call to that wrapper
 * rethrows the same error.
 */
package es.zensavia.transport.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members, so its shared state is the useSsl flag and the Linkage cells used by
 * every thread.
 */
public class SocketClient {

	private static final Logger log = LoggerFactory.getLogger(SocketClient.class);

	/**
	 * Public, mutable and unsynchronized: a change affects every later request from any thread.
	 * true selects the TLS path.
	 */
	public static boolean useSsl = true;

	/**
	 * Returns the reply text by reassigning message. Both paths use 30000 ms for the connect
	 * timeout and for the read timeout. Only the listed security exceptions are logged and
	 * wrapped; an IOException from connecting or from exchange propagates without a log entry.
	 */
	public static String request(String host, int port, String message) throws IOException {
		if (useSsl) {
			try {
				// The same password array is passed to loadStore and to initKeyManagers, so both
				// steps see identical characters.
				char[] password = (char[]) toPassword(i$f.B(""));
				// The key store bytes are decoded in memory and wrapped in a ByteArrayInputStream,
				// so loading needs no file.
				byte[] keyStoreContent = Base64.decodeBase64(i$f.B(""));

				InputStream keyStoreStream = new ByteArrayInputStream(keyStoreContent);

				// The store must be loaded before either factory is initialised, because both init
				// calls receive this same keyStore instance.
				KeyStore keyStore = keyStoreOf(i$f.B(""));
				loadStore(keyStore, keyStoreStream, password);

				KeyManagerFactory keyManagerFactory = newKeyManagerFactory(i$f.B(""));
				initKeyManagers(keyManagerFactory, keyStore, password);
				// The trust factory is given the same keyStore object as the key factory, not a
				// second store.
				TrustManagerFactory trustManagerFactory = newTrustManagerFactory(i$f.B(""));
				initTrustManagers(trustManagerFactory, keyStore);

				SSLContext sslContext = newSslContext(i$f.B(""));
				// The wrapper's fourth parameter is typed Object, so null passes through
				// invokeExact without a cast.
				initContext(sslContext, (KeyManager[]) keyManagersOf(keyManagerFactory),
						(TrustManager[]) trustManagersOf(trustManagerFactory), null);

				SSLSocketFactory sslSocketFactory = socketFactoryOf(sslContext);
				// The socket is created unconnected and then connected explicitly, which allows
				// the 30000 ms connect timeout; the read timeout is set after connecting.
				SSLSocket socket = (SSLSocket) createSslSocket(sslSocketFactory);
				connectSocket(socket, new InetSocketAddress(host, port), 30000);
				setSocketTimeout(socket, 30000);
				message = exchange(socket, message);
			} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException
					| KeyManagementException ex) {
				// No exception in this catch can come from exchange, so message still holds the
				// original request when it is logged. The port is boxed through its own wrapper to
				// fit the Object array.
				log.error(i$f.B(""), new Object[] { host, boxed(port), message });
				log.error(i$f.B(""), ex);
				// Wrapping keeps the method's contract to IOException only; the original exception
				// stays reachable as the cause.
				throw new IOException(ex);
			}
		} else {
			// Without TLS, the plain path also opens, connects and closes its own socket.
			message = plainRequest(host, port, message);
		}

		return message;
	}

	/**
	 * Mirrors nested try-with-resources: the output stream is obtained first and closed last, with
	 * the input stream opened and closed inside it. Reply lines are joined with the line separator
	 * and get no trailing one. For example, lines "A" and "B" followed by null give "A" +
	 * separator + "B", and an immediate null gives "". The loop stops only when readLine returns
	 * null, so the peer must end the stream, or the read timeout throws out of the method.
	 */
	private static String exchange(Socket socket, String message) throws IOException {
		// streams are closed by hand so that every close goes through its linked call site
		OutputStream out = outputStreamOf(socket);
		// Records the first failure so that an exception thrown while closing is attached to it as
		// suppressed instead of replacing it.
		Throwable outputError = null;
		try {
			try {
				InputStream input = inputStreamOf(socket);
				Throwable inputError = null;
				try {
					try {
						// The PrintStream is created with autoflush and a charset name taken from
						// i$f.B. The explicit flush afterwards makes sure the request has been
						// sent before the blocking read begins.
						PrintStream output = new PrintStream(out, true, i$f.B(""));
						writeRequest(output, message);
						flush(output);
						// The reply is decoded as UTF-8 whatever charset was used for writing.
						InputStreamReader inputReader = new InputStreamReader(input, StandardCharsets.UTF_8);
						BufferedReader reader = new BufferedReader(inputReader);
						StringBuilder buffer = new StringBuilder();
						String line;
						while ((line = readLine(reader)) != null) {
							// A separator is added only before the second and later lines, which
							// avoids a leading separator.
							if (length(buffer) > 0) {
								appendTo(buffer, lineSeparator());
							}
							appendText(buffer, line);
						}
						message = toText(buffer);
					} catch (Throwable t) {
						// Any failure while writing or reading is remembered before it is
						// rethrown, so the close below knows an error is in flight.
						inputError = t;
						throw t;
					}
				} catch (Throwable t) {
					if (input != null) {
						if (inputError != null) {
							try {
								// A failure while closing after an error must not hide the
								// original, so it is caught and attached as suppressed.
								closeInputAfterError(input);
							} catch (Throwable suppressed) {
								addSuppressedInput(inputError, suppressed);
							}
						} else {
							closeInput(input);
						}
					}
					throw t;
				}
				if (input != null) {
					// On success the input is closed before the output, in reverse order of
					// opening.
					closeInputAtEnd(input);
				}
			} catch (Throwable t) {
				// Failures from the whole input block, including its close, become the primary
				// error for the output cleanup.
				outputError = t;
				throw t;
			}
		} catch (Throwable t) {
			if (out != null) {
				if (outputError != null) {
					try {
						// As with the input, a close failure here is suppressed onto outputError
						// and the original throwable is rethrown.
						closeOutputAfterError(out);
					} catch (Throwable suppressed) {
						addSuppressedOutput(outputError, suppressed);
					}
				} else {
					closeOutput(out);
				}
			}
			throw t;
		}
		if (out != null) {
			// Reached only when nothing threw; the output stream is closed last.
			closeOutputAtEnd(out);
		}

		return message;
	}

	/**
	 * Handles the non-TLS path. The socket is closed on every exit, and on failure the first error
	 * is kept, with any close error added to it as suppressed.
	 */
	private static String plainRequest(String host, int port, String message) throws IOException {
		Socket socket = new Socket();
		Throwable socketError = null;
		try {
			try {
				// The connect timeout and the read timeout are both 30000 ms, and the read timeout
				// is applied only after connecting succeeds.
				connectPlain(socket, new InetSocketAddress(host, port), 30000);
				setSocketTimeoutAfterConnect(socket, 30000);
				message = exchange(socket, message);
			} catch (Throwable t) {
				socketError = t;
				throw t;
			}
		} catch (Throwable t) {
			if (socketError != null) {
				try {
					closeSocketAfterError(socket);
				} catch (Throwable suppressed) {
					addSuppressedSocket(socketError, suppressed);
				}
			} else {
				closeSocket(socket);
			}
			throw t;
		}
		closeSocketAtEnd(socket);

		return message;
	}

	// decodes the encrypted member reference and links it as a constant call site
	private static Object bootstrap(Object lookup, Object name, Object type, Object spec) {
		int i = 0, r = 0;
		for (i = 0, r = 0; r != 2;) {
			try {
				r = 2;
				int a = 0, b = 0, c = 0, d = 0, i1 = 0, keys[] = new int[4], len = 0;
				char nameChars[] = null;

				try {
					nameChars = (char[]) name;
				} catch (Exception e) {
					nameChars = ((String) name).toCharArray();
				}
				// Characters are packed in pairs with the higher index in the upper 16 bits. For
				// example, characters 0x61 then 0x62 give keys[0] = 0x00620061.
				keys[0] = (nameChars[1] << 16) | nameChars[0];
				keys[1] = (nameChars[3] << 16) | nameChars[2];
				keys[2] = (nameChars[5] << 16) | nameChars[4];
				keys[3] = (nameChars[7] << 16) | nameChars[6];
				char data[] = null;

				try {
					data = (char[]) spec;
				} catch (Exception e) {
					data = ((String) spec).toCharArray();
				}

				// The state words a, b, c and d are not reset between blocks. Each new block of
				// eight characters reruns 48 mixing rounds starting from the previous state, and
				// all additions wrap on int overflow.
				for (i = 0, len = data.length; i < len; i++) {
					if ((i % 8) == 0) {
						for (i1 = 0; i1 <= 47; i1++) {
							// i1 % 4 cycles through the four key words, so each word is mixed in
							// twelve times per block, with the round number added.
							b += a + ((a << 6) ^ (a >> 8)) + (keys[i1 % 4] + i1);
							a += b + ((b << 6) ^ (b >> 8)) + (keys[i1 % 4] + i1);
							d += c + ((c << 6) ^ (c >> 8)) + (keys[i1 % 4] + i1);
							c += d + ((d << 6) ^ (d >> 8)) + (keys[i1 % 4] + i1);
						}
					}
					// Positions 0 and 4 take the high half of a, 1 and 5 the low half of b, 2 and
					// 6 the high half of c, and 3 and 7 the low half of d. The char cast keeps the
					// low 16 bits, so the sign bits from >> are dropped.
					switch (i % 8) {
					case 0:
						data[i] ^= (char) (a >> 16);
						break;
					case 1:
						data[i] ^= (char) b;
						break;
					case 2:
						data[i] ^= (char) (c >> 16);
						break;
					case 3:
						data[i] ^= (char) d;
						break;
					case 4:
						data[i] ^= (char) (a >> 16);
						break;
					case 5:
						data[i] ^= (char) b;
						break;
					case 6:
						data[i] ^= (char) (c >> 16);
						break;
					case 7:
						data[i] ^= (char) d;
						break;
					}
				}
				// Layout of the decoded data: data[0] is a kind tag, and data[1] is the length of
				// the owner class name, which starts at index 2. For example, with data[1] = 5 the
				// owner name fills indexes 2 to 6. Index 7 holds the member name length n, the
				// name fills 8 to 7+n, and the descriptor runs from 8+n to the end.
				Class<?> owner = Class.forName(new String(data, 2, data[1]));

				MethodHandle t;
				// Tag 184 selects findStatic; any other value selects findVirtual. In both cases
				// the descriptor is parsed with this class's loader.
				switch (data[0]) {
				case 184:
					t = ((MethodHandles.Lookup) lookup).findStatic(owner,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(data,
									data[1] + data[data[1] + 2] + 3,
									data.length - (data[1] + data[data[1] + 2] + 3)),
									SocketClient.class.getClassLoader()));
					break;
				default:
					t = ((MethodHandles.Lookup) lookup).findVirtual(owner,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(data,
									data[1] + data[data[1] + 2] + 3,
									data.length - (data[1] + data[data[1] + 2] + 3)),
									SocketClient.class.getClassLoader()));
				}

				// asType adapts the found handle to the type the wrapper asked for. The target of
				// a ConstantCallSite never changes, so linking once per cell is enough.
				return new ConstantCallSite(t.asType((MethodType) type));
			} catch (Exception e) {
			}
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Every wrapper below follows this pattern. It reads its cell and, if the cell is empty, links
	 * a call site through bootstrapHandle with this class's lookup and the MethodType the wrapper
	 * requires, then stores it with keep. invokeExact needs the static argument and return types
	 * at the call to match that MethodType exactly, which is why the result here is used as plain
	 * Object.
	 */
	private static Object toPassword(Object value) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(0, null, e);
			}
		}

		try {
			// passThrough rethrows the target's exception unchanged, so checked exceptions reach
			// the caller without being wrapped.
			return ((CallSite) linkage.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * Cell 1 holds the bootstrap MethodHandle itself rather than a call site, and every other
	 * wrapper depends on it. Reflective failures are converted by failure into a LinkageError so
	 * that they can be cached and rethrown.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(SocketClient.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException rf) {
				linkage = Linkage.keep(1, null, Linkage.failure(rf));
			} catch (LinkageError le) {
				linkage = Linkage.keep(1, null, le);
			}
		}

		return (MethodHandle) linkage.get();
	}

	/**
	 * Must match bootstrap's four Object parameters and its Object return. Otherwise findStatic
	 * fails, and a NoSuchMethodError is cached in cell 1.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
	}

	private static MethodType objectToObject() {
		return MethodType.methodType(Object.class, Object.class);
	}

	/**
	 * The char[] parameter type must stay char[] to match objectObjectCharsToVoid; cell 4 uses the
	 * same type.
	 */
	private static void loadStore(Object ks, Object st, char[] p)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectCharsToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(2, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(ks, st, p);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectObjectCharsToVoid() {
		return MethodType.methodType(void.class, Object.class, Object.class, char[].class);
	}

	/**
	 * The cast to KeyStore is part of the invokeExact call shape and must agree with
	 * objectToKeyStore's return type.
	 */
	private static KeyStore keyStoreOf(Object t) throws KeyStoreException {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToKeyStore(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(3, null, e);
			}
		}

		try {
			return (KeyStore) ((CallSite) linkage.get()).getTarget().invokeExact(t);
		} catch (Throwable st) {
			throw Linkage.passThrough(st);
		}
	}

	private static MethodType objectToKeyStore() {
		return MethodType.methodType(KeyStore.class, Object.class);
	}

	/**
	 * Cell 4 shares its MethodType with cell 2 but links its own call site, so the two are
	 * resolved independently.
	 */
	private static void initKeyManagers(Object f, Object ks, char[] pwd)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectCharsToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(4, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(f, ks, pwd);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static KeyManagerFactory newKeyManagerFactory(Object a) throws NoSuchAlgorithmException {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToKeyManagerFactory(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(5, null, e);
			}
		}

		try {
			return (KeyManagerFactory) ((CallSite) linkage.get()).getTarget().invokeExact(a);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectToKeyManagerFactory() {
		return MethodType.methodType(KeyManagerFactory.class, Object.class);
	}

	private static void initTrustManagers(Object f, Object ks) throws KeyStoreException {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(6, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(f, ks);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType twoObjectsToVoid() {
		return MethodType.methodType(void.class, Object.class, Object.class);
	}

	private static TrustManagerFactory newTrustManagerFactory(Object a) throws NoSuchAlgorithmException {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToTrustManagerFactory(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(7, null, e);
			}
		}

		try {
			return (TrustManagerFactory) ((CallSite) linkage.get()).getTarget().invokeExact(a);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectToTrustManagerFactory() {
		return MethodType.methodType(TrustManagerFactory.class, Object.class);
	}

	/**
	 * Takes exact KeyManager[] and TrustManager[] parameter types, so request casts the Object
	 * results of keyManagersOf and trustManagersOf before passing them in.
	 */
	private static void initContext(Object ctx, KeyManager[] kmf, TrustManager[] tmf, Object r)
			throws KeyManagementException {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(8, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", contextInitType(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(8, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(ctx, kmf, tmf, r);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType contextInitType() {
		return MethodType.methodType(void.class, Object.class, KeyManager[].class, TrustManager[].class, Object.class);
	}

	private static SSLContext newSslContext(Object t) throws NoSuchAlgorithmException {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(9, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToSslContext(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(9, null, e);
			}
		}

		try {
			return (SSLContext) ((CallSite) linkage.get()).getTarget().invokeExact(t);
		} catch (Throwable st) {
			throw Linkage.passThrough(st);
		}
	}

	private static MethodType objectToSslContext() {
		return MethodType.methodType(SSLContext.class, Object.class);
	}

	/**
	 * Returns Object, and the caller casts it to KeyManager[]. A mismatch therefore surfaces as a
	 * ClassCastException in request rather than here.
	 */
	private static Object keyManagersOf(Object f) {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(10, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(10, null, e);
			}
		}

		try {
			return ((CallSite) linkage.get()).getTarget().invokeExact(f);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static Object trustManagersOf(Object f) {
		Linkage linkage = Linkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(11, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(11, null, e);
			}
		}

		try {
			return ((CallSite) linkage.get()).getTarget().invokeExact(f);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * The timeout stays a primitive int because the MethodType uses int.class; passing an Integer
	 * would break invokeExact.
	 */
	private static void connectSocket(Object socket, Object address, int timeout) {
		Linkage linkage = Linkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(12, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectIntToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(12, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(socket, address, timeout);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectObjectIntToVoid() {
		return MethodType.methodType(void.class, Object.class, Object.class, int.class);
	}

	/**
	 * Returns a Socket that request casts to SSLSocket, so the linked target must produce an
	 * SSLSocket for that cast to succeed.
	 */
	private static Socket createSslSocket(Object f) {
		Linkage linkage = Linkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(13, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToSocket(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(13, null, e);
			}
		}

		try {
			return (Socket) ((CallSite) linkage.get()).getTarget().invokeExact(f);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectToSocket() {
		return MethodType.methodType(Socket.class, Object.class);
	}

	private static SSLSocketFactory socketFactoryOf(Object ctx) {
		Linkage linkage = Linkage.cells.get(14);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(14, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToSocketFactory(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(14, null, e);
			}
		}

		try {
			return (SSLSocketFactory) ((CallSite) linkage.get()).getTarget().invokeExact(ctx);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectToSocketFactory() {
		return MethodType.methodType(SSLSocketFactory.class, Object.class);
	}

	/**
	 * Like connectSocket, passes the timeout as a primitive int to match objectIntToVoid.
	 */
	private static void setSocketTimeout(Object socket, int timeout) {
		Linkage linkage = Linkage.cells.get(15);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(15, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(15, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(socket, timeout);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectIntToVoid() {
		return MethodType.methodType(void.class, Object.class, int.class);
	}

	/**
	 * Used only to box the port for the log arguments; the (Integer) cast matches intToInteger.
	 */
	private static Integer boxed(int value) {
		Linkage linkage = Linkage.cells.get(16);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(16, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(16, null, e);
			}
		}

		try {
			return (Integer) ((CallSite) linkage.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType intToInteger() {
		return MethodType.methodType(Integer.class, int.class);
	}

	private static OutputStream outputStreamOf(Object s) {
		Linkage linkage = Linkage.cells.get(17);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(17, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToOutputStream(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(17, null, e);
			}
		}

		try {
			return (OutputStream) ((CallSite) linkage.get()).getTarget().invokeExact(s);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectToOutputStream() {
		return MethodType.methodType(OutputStream.class, Object.class);
	}

	private static InputStream inputStreamOf(Object s) {
		Linkage linkage = Linkage.cells.get(18);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(18, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToInputStream(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(18, null, e);
			}
		}

		try {
			return (InputStream) ((CallSite) linkage.get()).getTarget().invokeExact(s);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectToInputStream() {
		return MethodType.methodType(InputStream.class, Object.class);
	}

	/**
	 * Shares twoObjectsToVoid with cells 6, 28, 32 and 38; each index still links and caches its
	 * own call site.
	 */
	private static void writeRequest(Object p, Object r) {
		Linkage linkage = Linkage.cells.get(19);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(19, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(19, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(p, r);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static void flush(Object p) {
		Linkage linkage = Linkage.cells.get(20);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(20, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(20, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(p);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectToVoid() {
		return MethodType.methodType(void.class, Object.class);
	}

	/**
	 * A null result ends the read loop in exchange.
	 */
	private static String readLine(Object r) {
		Linkage linkage = Linkage.cells.get(21);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(21, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(21, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(r);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectToString() {
		return MethodType.methodType(String.class, Object.class);
	}

	/**
	 * The (int) cast is needed so invokeExact sees an int return type; casting through Object
	 * would fail.
	 */
	private static int length(Object b) {
		Linkage linkage = Linkage.cells.get(22);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(22, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(22, null, e);
			}
		}

		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(b);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType objectToInt() {
		return MethodType.methodType(int.class, Object.class);
	}

	/**
	 * The returned builder is ignored by exchange, which keeps its own buffer reference. Cell 25
	 * uses the same type for appendText.
	 */
	private static StringBuilder appendTo(Object b, Object l) {
		Linkage linkage = Linkage.cells.get(23);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(23, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(23, null, e);
			}
		}

		try {
			return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(b, l);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType twoObjectsToStringBuilder() {
		return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
	}

	/**
	 * Takes no arguments, so invokeExact is called with none to match noArgsToString.
	 */
	private static String lineSeparator() {
		Linkage linkage = Linkage.cells.get(24);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(24, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToString(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(24, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType noArgsToString() {
		return MethodType.methodType(String.class);
	}

	private static StringBuilder appendText(Object b, Object l) {
		Linkage linkage = Linkage.cells.get(25);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(25, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringBuilder(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(25, null, e);
			}
		}

		try {
			return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(b, l);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * Called once after the loop to turn the accumulated buffer into the returned reply.
	 */
	private static String toText(Object b) {
		Linkage linkage = Linkage.cells.get(26);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(26, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(26, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(b);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * Each stream has three close wrappers, for after an error, for the catch path and for the end
	 * of normal flow. Each is linked in its own cell, and only the one on the path taken is ever
	 * linked.
	 */
	private static void closeInputAfterError(Object is) {
		Linkage linkage = Linkage.cells.get(27);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(27, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(27, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(is);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * The first argument is the primary throwable and the second the close failure, matching the
	 * call order in exchange.
	 */
	private static void addSuppressedInput(Object t, Object te) {
		Linkage linkage = Linkage.cells.get(28);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(28, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(28, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(t, te);
		} catch (Throwable t1) {
			throw Linkage.passThrough(t1);
		}
	}

	private static void closeInput(Object is) {
		Linkage linkage = Linkage.cells.get(29);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(29, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(29, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(is);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * Runs on the normal path only, after the reply has been read.
	 */
	private static void closeInputAtEnd(Object is) {
		Linkage linkage = Linkage.cells.get(30);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(30, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(30, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(is);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static void closeOutputAfterError(Object os) {
		Linkage linkage = Linkage.cells.get(31);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(31, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(31, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(os);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * Like addSuppressedInput, takes the output's primary error first and then the close failure.
	 */
	private static void addSuppressedOutput(Object os, Object t) {
		Linkage linkage = Linkage.cells.get(32);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(32, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(32, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(os, t);
		} catch (Throwable t1) {
			throw Linkage.passThrough(t1);
		}
	}

	private static void closeOutput(Object os) {
		Linkage linkage = Linkage.cells.get(33);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(33, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(33, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(os);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * Runs on the normal path only, as the final step of exchange.
	 */
	private static void closeOutputAtEnd(Object os) {
		Linkage linkage = Linkage.cells.get(34);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(34, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(34, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(os);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * Uses cell 35, separate from connectSocket's cell 12 even though the MethodType is the same.
	 */
	private static void connectPlain(Object socket, Object address, int timeout) {
		Linkage linkage = Linkage.cells.get(35);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(35, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectIntToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(35, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(socket, address, timeout);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * Called by plainRequest only after connectPlain has returned.
	 */
	private static void setSocketTimeoutAfterConnect(Object socket, int timeout) {
		Linkage linkage = Linkage.cells.get(36);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(36, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(36, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(socket, timeout);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static void closeSocketAfterError(Object s) {
		Linkage linkage = Linkage.cells.get(37);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(37, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(37, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(s);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * Attaches a socket close failure to the error from the connect or the exchange in
	 * plainRequest.
	 */
	private static void addSuppressedSocket(Object s, Object t) {
		Linkage linkage = Linkage.cells.get(38);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(38, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(38, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(s, t);
		} catch (Throwable t1) {
			throw Linkage.passThrough(t1);
		}
	}

	private static void closeSocket(Object s) {
		Linkage linkage = Linkage.cells.get(39);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(39, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(39, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(s);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * Index 40 is the highest cell, the last valid slot of the 41-element array.
	 */
	private static void closeSocketAtEnd(Object s) {
		Linkage linkage = Linkage.cells.get(40);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(40, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(40, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(s);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	/**
	 * Each cell stores either a linked value or the LinkageError raised while linking it, never
	 * replaced once set.
	 */
	private static final class Linkage {
		/**
		 * 41 slots cover indexes 0 to 40; a wrapper using a larger index would throw
		 * IndexOutOfBoundsException.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(41);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty slot, and the read-back returns whichever entry
		 * won. Threads that race therefore all use the first result. Errors are kept the same way,
		 * so a failed link is never retried.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * Rethrows the same cached error instance on every call.
		 */
		Object get() {
			if (error != null)
				throw error;

			return value;
		}

		/**
		 * Requires a handle with at least two parameters, the first being Lookup. It invokes the
		 * handle and passes the result through identity of the class in args[2], so the value is
		 * converted to that class. Errors pass through unchanged; other throwables become
		 * BootstrapMethodError.
		 */
		static Object constant(MethodHandle h, Object... args) {
			try {
				if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();

				return MethodHandles.identity((Class<?>) args[2]).invoke(h.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Arguments follow bootstrap's order: lookup, name, type, spec. The result must be a
		 * CallSite whose target type equals args[2] exactly, or linking fails.
		 */
		static Object callSite(MethodHandle h, Object... args) {
			try {
				var c = h.invokeWithArguments(args);
				if (!(c instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) c).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();

				return c;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * An existing LinkageError cause is returned directly. Otherwise the exception type is
		 * mapped to a matching error, defaulting to IncompatibleClassChangeError. For example, a
		 * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
		 * exception.
		 */
		static LinkageError failure(ReflectiveOperationException re) {
			if (re.getCause() instanceof LinkageError)
				return (LinkageError) re.getCause();
			LinkageError le = new IncompatibleClassChangeError(re.getMessage());
			if (re instanceof IllegalAccessException)
				le = new IllegalAccessError(re.getMessage());
			if (re instanceof NoSuchMethodException)
				le = new NoSuchMethodError(re.getMessage());
			if (re instanceof NoSuchFieldException)
				le = new NoSuchFieldError(re.getMessage());
			le.initCause(re.getCause() != null ? re.getCause() : re);
			return le;
		}

		/**
		 * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown without
		 * being declared. The RuntimeException return type lets callers write throw, which tells
		 * the compiler that control ends there.
		 */
		static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
			throw (T) t;
		}
	}
}
