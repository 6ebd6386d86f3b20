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

public class SocketClient {

	private static final Logger log = LoggerFactory.getLogger(SocketClient.class);

	public static boolean useSsl = true;

	public static String request(String host, int port, String response) throws IOException {
		if (useSsl) {
			try {
				char[] password = (char[]) toObject(i$f.B(""));
				byte[] keyStoreContent = Base64.decodeBase64(i$f.B(""));

				InputStream keyStoreStream = new ByteArrayInputStream(keyStoreContent);

				KeyStore keyStore = keyStoreOf(i$f.B(""));
				loadStore(keyStore, keyStoreStream, password);

				KeyManagerFactory keyManagerFactory = newKeyManagerFactory(i$f.B(""));
				initKeyManagers(keyManagerFactory, keyStore, password);
				TrustManagerFactory trustManagerFactory = newTrustManagerFactory(i$f.B(""));
				initTrustManagers(trustManagerFactory, keyStore);

				SSLContext sslContext = newSslContext(i$f.B(""));
				initContext(sslContext, (KeyManager[]) keyManagersOf(keyManagerFactory),
						(TrustManager[]) trustManagersOf(trustManagerFactory), null);

				SSLSocketFactory sslSocketFactory = socketFactoryOf(sslContext);
				SSLSocket socket = (SSLSocket) createSslSocket(sslSocketFactory);
				connectSocket(socket, new InetSocketAddress(host, port), 30000);
				setSocketTimeout(socket, 30000);
				response = exchange(socket, response);
			} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException
					| KeyManagementException ex) {
				log.error(i$f.B(""), new Object[] { host, boxed(port), response });
				log.error(i$f.B(""), ex);
				throw new IOException(ex);
			}
		} else {
			response = plainRequest(host, port, response);
		}

		return response;
	}

	private static String exchange(Socket socket, String response) throws IOException {
		// streams are closed by hand so that every close goes through its linked call site
		OutputStream out = outputStreamOf(socket);
		Throwable outputError = null;
		try {
			try {
				InputStream input = inputStreamOf(socket);
				Throwable inputError = null;
				try {
					try {
						PrintStream output = new PrintStream(out, true, i$f.B(""));
						writeRequest(output, response);
						flush(output);
						InputStreamReader inputReader = new InputStreamReader(input, StandardCharsets.UTF_8);
						BufferedReader reader = new BufferedReader(inputReader);
						StringBuilder buffer = new StringBuilder();
						String line;
						while ((line = readLine(reader)) != null) {
							if (length(buffer) > 0) {
								appendTo(buffer, lineSeparator());
							}
							appendText(buffer, line);
						}
						response = toText(buffer);
					} catch (Throwable t) {
						inputError = t;
						throw t;
					}
				} catch (Throwable t) {
					if (input != null) {
						if (inputError != null) {
							try {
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
					closeInputAtEnd(input);
				}
			} catch (Throwable t) {
				outputError = t;
				throw t;
			}
		} catch (Throwable t) {
			if (out != null) {
				if (outputError != null) {
					try {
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
			closeOutputAtEnd(out);
		}

		return response;
	}

	private static String plainRequest(String host, int port, String response) throws IOException {
		Socket socket = new Socket();
		Throwable socketError = null;
		try {
			try {
				connectPlain(socket, new InetSocketAddress(host, port), 30000);
				setSocketTimeoutAfterConnect(socket, 30000);
				response = exchange(socket, response);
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

		return response;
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
				keys[0] = (((int) nameChars[1]) << 16) | ((int) nameChars[0]);
				keys[1] = (((int) nameChars[3]) << 16) | ((int) nameChars[2]);
				keys[2] = (((int) nameChars[5]) << 16) | ((int) nameChars[4]);
				keys[3] = (((int) nameChars[7]) << 16) | ((int) nameChars[6]);
				char data[] = null;

				try {
					data = (char[]) spec;
				} catch (Exception e) {
					data = ((String) spec).toCharArray();
				}

				for (i = 0, len = (int) data.length; i < len; i++) {
					if ((i % 8) == 0) {
						for (i1 = 0; i1 <= 47; i1++) {
							b += a + ((a << 6) ^ (a >> 8)) + (keys[i1 % 4] + i1);
							a += b + ((b << 6) ^ (b >> 8)) + (keys[i1 % 4] + i1);
							d += c + ((c << 6) ^ (c >> 8)) + (keys[i1 % 4] + i1);
							c += d + ((d << 6) ^ (d >> 8)) + (keys[i1 % 4] + i1);
						}
					}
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
				Class<?> owner = Class.forName(new String(data, 2, data[1]));

				MethodHandle t;
				switch (data[0]) {
				case 184:
					t = ((MethodHandles.Lookup) lookup).findStatic(owner,
							new String(data, (int) (data[1] + 3), (int) (data[(int) (data[1] + 2)])),
							MethodType.fromMethodDescriptorString(new String(data,
									(int) ((data[1] + data[(int) (data[1] + 2)] + 3)),
									(int) (data.length - (data[1] + data[(int) (data[1] + 2)] + 3))),
									SocketClient.class.getClassLoader()));
					break;
				default:
					t = ((MethodHandles.Lookup) lookup).findVirtual(owner,
							new String(data, (int) (data[1] + 3), (int) (data[(int) (data[1] + 2)])),
							MethodType.fromMethodDescriptorString(new String(data,
									(int) ((data[1] + data[(int) (data[1] + 2)] + 3)),
									(int) (data.length - (data[1] + data[(int) (data[1] + 2)] + 3))),
									SocketClient.class.getClassLoader()));
				}

				return new ConstantCallSite(t.asType((MethodType) type));
			} catch (Exception e) {
			}
		}
		throw new BootstrapMethodError();
	}

	private static Object toObject(Object va) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature1(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(0, null, e);
			}
		}

		try {
			return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(va);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodHandle lookupHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(SocketClient.class, "bootstrap", signature0()), null);
			} catch (ReflectiveOperationException rf) {
				linkage = Linkage.keep(1, null, Linkage.failure(rf));
			} catch (LinkageError le) {
				linkage = Linkage.keep(1, null, le);
			}
		}

		return (MethodHandle) linkage.get();
	}

	private static MethodType signature0() {
		Class<?>[] a0 = { Object.class, Object.class, Object.class, Object.class };
		return MethodType.methodType(Object.class, a0);
	}

	private static MethodType signature1() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(Object.class, a0);
	}

	private static void loadStore(Object ks, Object st, char[] p)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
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

	private static MethodType signature2() {
		Class<?>[] a0 = { Object.class, Object.class, char[].class };
		return MethodType.methodType(void.class, a0);
	}

	private static KeyStore keyStoreOf(Object t) throws KeyStoreException {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature3(), ""), null);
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

	private static MethodType signature3() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(KeyStore.class, a0);
	}

	private static void initKeyManagers(Object f, Object ks, char[] pwd)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature2(), ""), null);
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
				linkage = Linkage.keep(5, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature4(), ""), null);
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

	private static MethodType signature4() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(KeyManagerFactory.class, a0);
	}

	private static void initTrustManagers(Object f, Object ks) throws KeyStoreException {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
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

	private static MethodType signature5() {
		Class<?>[] a0 = { Object.class, Object.class };
		return MethodType.methodType(void.class, a0);
	}

	private static TrustManagerFactory newTrustManagerFactory(Object a) throws NoSuchAlgorithmException {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature6(), ""), null);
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

	private static MethodType signature6() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(TrustManagerFactory.class, a0);
	}

	private static void initContext(Object ctx, KeyManager[] kmf, TrustManager[] tmf, Object r)
			throws KeyManagementException {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(8, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature7(), ""), null);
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

	private static MethodType signature7() {
		Class<?>[] a0 = { Object.class, KeyManager[].class, TrustManager[].class, Object.class };
		return MethodType.methodType(void.class, a0);
	}

	private static SSLContext newSslContext(Object t) throws NoSuchAlgorithmException {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(9, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature8(), ""), null);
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

	private static MethodType signature8() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(SSLContext.class, a0);
	}

	private static Object keyManagersOf(Object f) {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(10, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature1(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(10, null, e);
			}
		}

		try {
			return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(f);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static Object trustManagersOf(Object f) {
		Linkage linkage = Linkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(11, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature1(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(11, null, e);
			}
		}

		try {
			return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(f);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static void connectSocket(Object s, Object a, int len) {
		Linkage linkage = Linkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(12, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature9(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(12, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(s, a, len);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType signature9() {
		Class<?>[] a0 = { Object.class, Object.class, int.class };
		return MethodType.methodType(void.class, a0);
	}

	private static Socket createSslSocket(Object f) {
		Linkage linkage = Linkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(13, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature10(), ""), null);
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

	private static MethodType signature10() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(Socket.class, a0);
	}

	private static SSLSocketFactory socketFactoryOf(Object ctx) {
		Linkage linkage = Linkage.cells.get(14);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(14, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature11(), ""), null);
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

	private static MethodType signature11() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(SSLSocketFactory.class, a0);
	}

	private static void setSocketTimeout(Object s, int len) {
		Linkage linkage = Linkage.cells.get(15);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(15, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature12(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(15, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(s, len);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType signature12() {
		Class<?>[] a0 = { Object.class, int.class };
		return MethodType.methodType(void.class, a0);
	}

	private static Integer boxed(int u1) {
		Linkage linkage = Linkage.cells.get(16);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(16, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature13(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(16, null, e);
			}
		}

		try {
			return (Integer) ((CallSite) linkage.get()).getTarget().invokeExact(u1);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static MethodType signature13() {
		Class<?>[] a0 = { int.class };
		return MethodType.methodType(Integer.class, a0);
	}

	private static OutputStream outputStreamOf(Object s) {
		Linkage linkage = Linkage.cells.get(17);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(17, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature14(), ""), null);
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

	private static MethodType signature14() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(OutputStream.class, a0);
	}

	private static InputStream inputStreamOf(Object s) {
		Linkage linkage = Linkage.cells.get(18);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(18, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature15(), ""), null);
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

	private static MethodType signature15() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(InputStream.class, a0);
	}

	private static void writeRequest(Object p, Object r) {
		Linkage linkage = Linkage.cells.get(19);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(19, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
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
				linkage = Linkage.keep(20, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature16(), ""), null);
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

	private static MethodType signature16() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(void.class, a0);
	}

	private static String readLine(Object r) {
		Linkage linkage = Linkage.cells.get(21);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(21, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature17(), ""), null);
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

	private static MethodType signature17() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(String.class, a0);
	}

	private static int length(Object b) {
		Linkage linkage = Linkage.cells.get(22);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(22, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature18(), ""), null);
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

	private static MethodType signature18() {
		Class<?>[] a0 = { Object.class };
		return MethodType.methodType(int.class, a0);
	}

	private static StringBuilder appendTo(Object b, Object l) {
		Linkage linkage = Linkage.cells.get(23);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(23, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature19(), ""), null);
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

	private static MethodType signature19() {
		Class<?>[] a0 = { Object.class, Object.class };
		return MethodType.methodType(StringBuilder.class, a0);
	}

	private static String lineSeparator() {
		Linkage linkage = Linkage.cells.get(24);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(24, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature20(), ""), null);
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

	private static MethodType signature20() {
		Class<?>[] a0 = {};
		return MethodType.methodType(String.class, a0);
	}

	private static StringBuilder appendText(Object b, Object l) {
		Linkage linkage = Linkage.cells.get(25);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(25, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature19(), ""), null);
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

	private static String toText(Object b) {
		Linkage linkage = Linkage.cells.get(26);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(26, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature17(), ""), null);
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

	private static void closeInputAfterError(Object is) {
		Linkage linkage = Linkage.cells.get(27);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(27, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature16(), ""), null);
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

	private static void addSuppressedInput(Object t, Object te) {
		Linkage linkage = Linkage.cells.get(28);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(28, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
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
				linkage = Linkage.keep(29, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature16(), ""), null);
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

	private static void closeInputAtEnd(Object is) {
		Linkage linkage = Linkage.cells.get(30);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(30, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature16(), ""), null);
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
				linkage = Linkage.keep(31, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature16(), ""), null);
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

	private static void addSuppressedOutput(Object os, Object t) {
		Linkage linkage = Linkage.cells.get(32);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(32, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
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
				linkage = Linkage.keep(33, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature16(), ""), null);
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

	private static void closeOutputAtEnd(Object os) {
		Linkage linkage = Linkage.cells.get(34);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(34, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature16(), ""), null);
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

	private static void connectPlain(Object s, Object a, int len) {
		Linkage linkage = Linkage.cells.get(35);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(35, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature9(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(35, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(s, a, len);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static void setSocketTimeoutAfterConnect(Object s, int len) {
		Linkage linkage = Linkage.cells.get(36);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(36, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature12(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(36, null, e);
			}
		}

		try {
			((CallSite) linkage.get()).getTarget().invokeExact(s, len);
		} catch (Throwable t) {
			throw Linkage.passThrough(t);
		}
	}

	private static void closeSocketAfterError(Object s) {
		Linkage linkage = Linkage.cells.get(37);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(37, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature16(), ""), null);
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

	private static void addSuppressedSocket(Object s, Object t) {
		Linkage linkage = Linkage.cells.get(38);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(38, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature5(), ""), null);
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
				linkage = Linkage.keep(39, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature16(), ""), null);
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

	private static void closeSocketAtEnd(Object s) {
		Linkage linkage = Linkage.cells.get(40);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(40, Linkage.callSite(lookupHandle(), MethodHandles.lookup(), "", signature16(), ""), null);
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

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(41);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null)
				throw error;

			return value;
		}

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

		static LinkageError failure(ReflectiveOperationException re) {
			if (re.getCause() instanceof LinkageError)
				return (LinkageError) re.getCause();
			var le = (LinkageError) new IncompatibleClassChangeError(re.getMessage());
			if (re instanceof IllegalAccessException)
				le = new IllegalAccessError(re.getMessage());
			if (re instanceof NoSuchMethodException)
				le = new NoSuchMethodError(re.getMessage());
			if (re instanceof NoSuchFieldException)
				le = new NoSuchFieldError(re.getMessage());
			le.initCause(re.getCause() != null ? re.getCause() : re);
			return le;
		}

		static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
			throw (T) t;
		}
	}
}
