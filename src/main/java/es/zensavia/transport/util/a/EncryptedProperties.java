/*
 * Keeps a Properties table whose keys and values are held only in transformed form. Each name or
 * value is turned into bytes, passed through the per-instance encrypt cipher and the shared Base64
 * encoder, and stored as a String; reads run the same steps on the name to find the entry and then
 * reverse them on the stored value. The coders, key factory, ciphers and byte conversions are
 * reached through private static helpers. Each helper links a call site through the bootstrap
 * method on first use, caches it in its own cell of a shared atomic array, and then invokes its
 * target. The constructor builds and initializes both ciphers before any accessor can run, and
 * failures inside the accessors surface as IllegalStateException.
 */
package es.zensavia.transport.util.a;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Only the String-keyed accessors below are overridden; inherited Hashtable methods such as get,
 * put, keys or entrySet work directly on the stored transformed text.
 */
public final class EncryptedProperties
  extends Properties
{
  /**
   * Encoders, decoders and ciphers to cypher and uncypher content.
   */
  private static Base64.Encoder encoder = getEncoder();
  /**
   * Static like the encoder, so every instance shares one decoder; it is filled during class
   * initialization through cell 2.
   */
  private static Base64.Decoder decoder = getDecoder();
  /**
   * A Cipher keeps state between calls, so this per-instance object is used only inside the
   * synchronized encrypt.
   */
  private Cipher encryptCipher;
  /**
   * Used only inside the synchronized decrypt, for the same reason as the encrypt cipher.
   */
  private Cipher decryptCipher;

  /**
   * Inits the cyphered properties to store information based on a predefined seed.
   * 
   * @param seed             Key material used to generate the secret key.
   * @throws NoSuchAlgorithmException   An exception to the get instance of the key algorithm.
   * @throws InvalidKeySpecException    An exception to while generating the key.
   * @throws InvalidKeyException        An exception to while initializing the ciphers.
   * @throws NoSuchPaddingException     An exception to while getting the cipher instance.
   */
  public EncryptedProperties(byte[] seed)
    throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException
  {
    /**
     * Generate secret key from seed.
     */
    final SecretKey secret = EncryptedProperties.generateSecret
    (
      EncryptedProperties.getKeyFactory(hn.i("")),
      new DESKeySpec(seed)
    );

    /**
     * Get the ciphers.
     */
    this.encryptCipher = EncryptedProperties.getEncryptCipher(hn.i(""));
    // Encrypting and decrypting use separate Cipher objects, so their state stays apart; both must
    // exist before the init calls below, which set them up in place.
    this.decryptCipher = EncryptedProperties.getDecryptCipher(hn.i(""));

    /**
     * Initialize the ciphers.
     */
    EncryptedProperties.initEncryptCipher
    (
      this.encryptCipher,
      Cipher.ENCRYPT_MODE,
      secret
    );
    // Both ciphers get the same secret, which is what lets decrypt reverse text that encrypt
    // produced in this instance.
    EncryptedProperties.initDecryptCipher
    (
      this.decryptCipher,
      Cipher.DECRYPT_MODE,
      secret
    );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getProperty(String name)
  {
    // The lookup key is the transformed name, so a hit requires encrypt to give the same text for
    // the same name every time; super.getProperty also consults any defaults table, whose entries
    // must be stored in the same form.
    try
    {
      final String encrypted = super.getProperty(this.encrypt(name));
      if( encrypted == null )
        return null;
      return this.decrypt(encrypted);
    }
    catch(IllegalBlockSizeException|BadPaddingException|UnsupportedEncodingException exception)
    {
      // Checked exceptions from the crypto and encoding steps are wrapped in an unchecked
      // exception so the override keeps the Properties signature.
      throw new IllegalStateException(bu.y(""), exception);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getProperty(String name, String defaultValue)
  {
    try
    {
      final String encrypted = super.getProperty(this.encrypt(name));
      // Only an absent entry yields defaultValue, and it is returned exactly as given, never
      // passed through decrypt.
      if( encrypted == null )
        return defaultValue;
      return this.decrypt(encrypted);
    }
    catch(IllegalBlockSizeException|BadPaddingException|UnsupportedEncodingException exception)
    {
      throw new IllegalStateException(hn.i(""), exception);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final synchronized Object setProperty(String name, String value)
  {
    try
    {
      // Name and value are both transformed before storing; the previous value handed back is the
      // stored transformed text, or null when the name was new.
      return super.setProperty
      (
        this.encrypt(name),
        this.encrypt(value)
      );
    }
    catch(IllegalBlockSizeException|BadPaddingException|UnsupportedEncodingException exception)
    {
      throw new IllegalStateException(hn.i(""), exception);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Set<String> stringPropertyNames()
  {
    // The inherited call returns the stored, transformed names whose key and value are Strings,
    // defaults included.
    final Set<String> encrypted = super.stringPropertyNames();
    final Set<String> plain = new HashSet<>();
    for(String key : encrypted)
    {
      try
      {
        // Each name is decrypted into a fresh HashSet, so edits to the returned set never reach
        // the table; one name that fails to decrypt aborts the whole call.
        plain.add(this.decrypt(key));
      }
      catch(IllegalBlockSizeException|BadPaddingException|UnsupportedEncodingException exception)
      {
        throw new IllegalStateException(bu.y(""), exception);
      }
    }
    return plain;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final synchronized boolean containsKey(Object key)
  {
    try
    {
      // The cast means a non-String key throws ClassCastException; a String key is transformed so
      // it matches the stored form.
      return super.containsKey(this.encrypt((String)key));
    }
    catch(UnsupportedEncodingException|IllegalBlockSizeException|BadPaddingException e)
    {
      throw new IllegalStateException(hn.i(""), e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final synchronized Object remove(Object key)
  {
    try
    {
      // Removal finds the entry by the transformed key and returns the stored transformed value,
      // or null when nothing matched.
      return super.remove(this.encrypt((String)key));
    }
    catch(UnsupportedEncodingException|IllegalBlockSizeException|BadPaddingException e)
    {
      throw new IllegalStateException(bu.y(""), e);
    }
  }

  /**
   * Decrypts a string.
   * 
   * @param string   String to be decrypted.
   * @return         Decrypted string.
   * @throws BadPaddingException           An exception to while decrypting the string.
   * @throws IllegalBlockSizeException     An exception to while decrypting the string.
   * @throws UnsupportedEncodingException  An exception when decrypting string.
   */
  private synchronized String decrypt(String string)
    throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
  {
    // The cell-9 helper takes the shared decoder and the stored text; its Object result must be a
    // byte array or this cast throws ClassCastException.
    final byte[] encrypted = (byte[])EncryptedProperties.decodeText
    (
      EncryptedProperties.decoder,
      string
    );
    // The cell-10 helper runs the decrypt cipher over the whole byte array in one call.
    final byte[] decrypted = (byte[])EncryptedProperties.doFinalBytes
    (
      this.decryptCipher,
      encrypted
    );
    // The charset name here comes from hn.i, while encrypt takes its charset name from bu.y; a
    // round trip only returns the original text if the two name compatible charsets.
    return new String(decrypted, hn.i(""));
  }

  /**
   * Cypher a string.
   * 
   * @param string   String to be encrypted.
   * @return         String encoded Base 64.
   * @throws BadPaddingException           An exception to while encrypting the string.
   * @throws IllegalBlockSizeException     An exception to while encrypting the string.
   * @throws UnsupportedEncodingException  An exception to while getting bytes from string.
   */
  private synchronized String encrypt(String string)
    throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException
  {
    // The cell-11 helper turns the string into bytes using the charset name given by bu.y.
    byte[] input = (byte[])EncryptedProperties.getBytes
    (
      string,
      bu.y("")
    );
    // The whole input goes through the encrypt cipher in a single call via the cell-12 helper.
    byte[] encrypted = (byte[])EncryptedProperties.doFinalEncrypt
    (
      this.encryptCipher,
      input
    );
    // The cell-13 helper combines the shared encoder and the cipher output into the String that is
    // actually stored.
    return EncryptedProperties.encodeToString
    (
      EncryptedProperties.encoder,
      encrypted
    );
  }

  /**
   * Bootstrap for the call sites below: the first eight characters of the
   * name form the key that decodes the owner class, member name and
   * descriptor of the target method.
   */
  private static Object bootstrap(Object lookup, Object name, Object type, Object encoded)
  {
    MethodHandle handle;
    try
    {
      // The four 32-bit states start at zero on each call and are never reset between blocks, so
      // each eight-char block's keystream depends on every block before it.
      int state0 = 0;
      int state1 = 0;
      int state2 = 0;
      int state3 = 0;
      int[] key = new int[4];
      char[] keyChars;
      try
      {
        // name may arrive as a char array or as a String; a failed cast falls back to copying the
        // String's chars.
        keyChars = (char[])name;
      }
      catch(Exception notChars)
      {
        keyChars = ((String)name).toCharArray();
      }
      // Two 16-bit chars pack into each key word with the odd-position char high: chars 0x0041 and
      // 0x0042 at positions 0 and 1 give key[0] = 0x00420041; a name needs at least eight chars,
      // and fewer throw here and end as a BootstrapMethodError.
      key[0] = keyChars[1] << 16 | keyChars[0];
      key[1] = keyChars[3] << 16 | keyChars[2];
      key[2] = keyChars[5] << 16 | keyChars[4];
      key[3] = keyChars[7] << 16 | keyChars[6];
      char[] data;
      try
      {
        // A char array argument is decoded in place and so is changed for its caller, while the
        // String path works on a copy.
        data = (char[])encoded;
      }
      catch(Exception notChars)
      {
        data = ((String)encoded).toCharArray();
      }
      int length = data.length;
      for(int index = 0; index < length; index++)
      {
        // A new keystream block of 48 rounds is computed at index 0, 8, 16 and so on; a 20-char
        // input runs the rounds three times, at 0, 8 and 16.
        if( index % 8 == 0 )
        {
          for(int round = 0; round <= 47; round++)
          {
            // Each round mixes one pair of states with a shift-and-xor of the other, plus key word
            // round % 4 and the round number; int overflow simply wraps.
            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
          }
        }
        // Inside a block the position picks a state and half: positions 0 and 4 use the high 16
        // bits of state0, 1 and 5 the low 16 bits of state1 (the char cast drops the rest), 2 and
        // 6 the high half of state2, and 3 and 7 the low half of state3; XOR with the same
        // keystream twice restores the input.
        switch(index % 8)
        {
          case 0:
            data[index] = (char)(state0 >> 16 ^ data[index]);
            break;
          case 1:
            data[index] = (char)(state1 ^ data[index]);
            break;
          case 2:
            data[index] = (char)(state2 >> 16 ^ data[index]);
            break;
          case 3:
            data[index] = (char)(state3 ^ data[index]);
            break;
          case 4:
            data[index] = (char)(state0 >> 16 ^ data[index]);
            break;
          case 5:
            data[index] = (char)(state1 ^ data[index]);
            break;
          case 6:
            data[index] = (char)(state2 >> 16 ^ data[index]);
            break;
          case 7:
            data[index] = (char)(state3 ^ data[index]);
            break;
          default:
            break;
        }
      }
      // The decoded layout is: data[0] is the kind marker, data[1] is the length of the owner
      // class name, and that name starts at index 2. For example, data[1] = 5 places the name at
      // 2..6, its member-name length at index 7, the member name from index 8, and the descriptor
      // in all remaining chars.
      Class<?> owner = Class.forName(new String(data, 2, data[1]));
      MethodHandle target;
      switch(data[0])
      {
        // 0xB8 marks a static target, anything else a virtual one
        case '\u00b8':
          // The member name starts at data[1] + 3 with length data[data[1] + 2]; the descriptor
          // takes every char after it and is resolved with this class's loader.
          target = ((MethodHandles.Lookup)lookup).findStatic
          (
            owner,
            new String(data, data[1] + 3, data[data[1] + 2]),
            MethodType.fromMethodDescriptorString
            (
              new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
              EncryptedProperties.class.getClassLoader()
            )
          );
          break;
        default:
          // An instance-method handle takes the receiver as an extra first parameter, which is why
          // the helper types put the receiver first.
          target = ((MethodHandles.Lookup)lookup).findVirtual
          (
            owner,
            new String(data, data[1] + 3, data[data[1] + 2]),
            MethodType.fromMethodDescriptorString
            (
              new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
              EncryptedProperties.class.getClassLoader()
            )
          );
          break;
      }
      // asType adapts the found handle to the caller's Object-based type by inserting casts, so a
      // wrong argument type shows up as ClassCastException only when the site is invoked.
      handle = target.asType((MethodType)type);
    }
    catch(Exception e)
    {
      // Every failure, whether a short key, a bad layout or a lookup miss, becomes a
      // BootstrapMethodError with no cause attached.
      throw new BootstrapMethodError();
    }
    // A ConstantCallSite keeps its target for good, so one successful link serves every later call
    // through that cell.
    return new ConstantCallSite(handle);
  }

  private static Base64.Encoder getEncoder() {

    // Cell 0 is read first, and the site is linked only while the cell is empty.
    CallSiteLinkage holder = CallSiteLinkage.cells.get( 0 );
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep(0,
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.encoderType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        // A linkage failure is cached as well, so later calls rethrow the same error instead of
        // linking again.
        holder = CallSiteLinkage.keep(0, null, ble);
      }
    }
    
    try {
      // invokeExact needs the target's type to be exactly ()Base64.Encoder, which site already
      // checked against encoderType.
      return (Base64.Encoder)
        ((CallSite)holder.get()).getTarget().invokeExact();
    } catch (Throwable e) {
      // pass rethrows the Throwable unchanged, checked or not, without wrapping it.
      throw CallSiteLinkage.pass(e);
    }
    
  }

  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 caches the handle to bootstrap itself, which every helper's site call uses.
    CallSiteLinkage holder = CallSiteLinkage.cells.get( (1) );
    if( holder != null )
      return (MethodHandle) holder.get();
    try
    {
      // findStatic only matches if bootstrapType equals bootstrap's declared four-Object,
      // Object-returning signature.
      holder = CallSiteLinkage.keep
      (
        (1),
        MethodHandles.lookup().findStatic
        (
          EncryptedProperties.class,
          "bootstrap",
          EncryptedProperties.bootstrapType()
        ), null
      );
    }
    catch( ReflectiveOperationException rfe )
    {
      // Reflective exceptions are mapped to a LinkageError so the cell can cache them like other
      // link failures.
      holder = CallSiteLinkage.keep(
          (1),
          null,
          CallSiteLinkage.failure( rfe )
      );
    }
    catch( LinkageError ble )
    {
      holder = CallSiteLinkage.keep(
          (1),
          null,
          ble
      );
    }
    return (MethodHandle) holder.get();
  }

  /**
   * The order must match what site passes: lookup, name, requested type and encoded data.
   */
  private static MethodType bootstrapType()
  {
    return 
    (
      MethodType.methodType
      (
        Object.class,
        Object.class,
        Object.class,
        Object.class,
        Object.class
      )
    );
  }

  /**
   * Besides guiding asType in bootstrap, site compares the linked target's type against this
   * value.
   */
  private static MethodType encoderType()
  {
    return 
    (
      MethodType.methodType
      (
        Base64.Encoder.class
      )
    );
  }

  /**
   * Same link-once pattern as getEncoder, but for cell 2 and the decoder type.
   */
  private static Base64.Decoder getDecoder() {

    CallSiteLinkage holder = CallSiteLinkage.cells.get( 2 );
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep(2,
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.decoderType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep(2, null, ble);
      }
    }
    
    try {
      return (Base64.Decoder)
        ((CallSite)holder.get()).getTarget().invokeExact();
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  private static MethodType decoderType()
  {
    return 
    (
      MethodType.methodType
      (
        Base64.Decoder.class
      )
    );
  }

  /**
   * The Object parameters are cast to the target's real types by the asType adaptation done in
   * bootstrap; cell 3.
   */
  private static SecretKey generateSecret
  (
    Object factory,
    Object spec
  )
  {

    CallSiteLinkage holder = CallSiteLinkage.cells.get( 3 );
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep(3,
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.generateSecretType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep(3, null, ble);
      }
    }
    
    try {
      return (SecretKey)
        ((CallSite)holder.get()).getTarget().invokeExact( factory, spec );
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  private static MethodType generateSecretType()
  {
    return 
    (
      MethodType.methodType
      (
        SecretKey.class,
        Object.class,
        Object.class
      )
    );
  }

  /**
   * Cell 4; the algorithm argument reaches the target through the same Object-typed adaptation.
   */
  private static SecretKeyFactory getKeyFactory( Object algorithm )
  {

    CallSiteLinkage holder = CallSiteLinkage.cells.get( (4) );
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep((4),
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.keyFactoryType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep((4), null, ble);
      }
    }
    
    try {
      return (SecretKeyFactory) ((CallSite)holder.get()).getTarget().invokeExact( algorithm );
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  private static MethodType keyFactoryType()
  {
    return
    (
      MethodType.methodType
      (
        SecretKeyFactory.class,
        Object.class
      )
    );
  }

  /**
   * Cell 5; the returned Cipher is not yet initialized, which the constructor does next.
   */
  private static Cipher getEncryptCipher( Object transformation )
  {

    CallSiteLinkage holder = CallSiteLinkage.cells.get( (5) );
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep((5),
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.cipherType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep((5), null, ble);
      }
    }
    
    try {
      return (Cipher) ((CallSite)holder.get()).getTarget().invokeExact( transformation );
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  /**
   * Shared by cells 5 and 6, since both cipher helpers have the same shape.
   */
  private static MethodType cipherType()
  {
    return
    (
      MethodType.methodType
      (
        Cipher.class,
        Object.class
      )
    );
  }

  /**
   * Same type as getEncryptCipher but its own cell 6, so the two sites are linked and cached
   * separately.
   */
  private static Cipher getDecryptCipher( Object transformation )
  {

    CallSiteLinkage holder = CallSiteLinkage.cells.get( (6) );
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep((6),
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.cipherType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep((6), null, ble);
      }
    }
    
    try {
      return (Cipher) ((CallSite)holder.get()).getTarget().invokeExact( transformation );
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  /**
   * Cell 7; mode stays an int throughout, so invokeExact needs no boxing.
   */
  private static void initEncryptCipher
  (
    Object cipher,
    int mode,
    Object key
  )
  {

    CallSiteLinkage holder = CallSiteLinkage.cells.get( (7) );
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep((7),
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.initCipherType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep((7), null, ble);
      }
    }
    
    try {
      ((CallSite)holder.get()).getTarget().invokeExact( cipher, mode, key );
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  /**
   * Shared by cells 7 and 8; the void return means nothing is passed back from the init calls.
   */
  private static MethodType initCipherType()
  {
    return
    (
      MethodType.methodType
      (
        void.class,
        Object.class,
        int.class,
        Object.class
      )
    );
  }

  /**
   * Cell 8, linked separately from cell 7 even though the types match.
   */
  private static void initDecryptCipher
  (
    Object cipher,
    int mode,
    Object key
  )
  {

    CallSiteLinkage holder = CallSiteLinkage.cells.get( (8) );
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep((8),
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.initCipherType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep((8), null, ble);
      }
    }
    
    try {
      ((CallSite)holder.get()).getTarget().invokeExact( cipher, mode, key );
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  /**
   * Cell 9; the result is typed Object, and decrypt casts it.
   */
  private static Object decodeText
  (
    Object decoder,
    Object text
  )
  {

    CallSiteLinkage holder = CallSiteLinkage.cells.get((9));
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep((9),
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.objectPairType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep((9), null, ble);
      }
    }
    
    try {
      return ((CallSite)holder.get()).getTarget().invokeExact( decoder, text );
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  /**
   * Shared by cells 9 and 11, both taking two Objects and returning an Object.
   */
  private static MethodType objectPairType()
  {
    return
    (
      MethodType.methodType
      (
        Object.class,
        Object.class,
        Object.class
      )
    );
  }

  /**
   * Cell 10, used only on the decrypt path.
   */
  private static Object doFinalBytes
  (
    Object cipher,
    byte[] input
  )
  {

    CallSiteLinkage holder = CallSiteLinkage.cells.get((10));
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep((10),
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.doFinalType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep((10), null, ble);
      }
    }
    
    try {
      return ((CallSite)holder.get()).getTarget().invokeExact( cipher, input );
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  /**
   * Keeps byte[] exact for the input, while the receiver is an Object and the result comes back as
   * an Object.
   */
  private static MethodType doFinalType()
  {
    return
    (
      MethodType.methodType
      (
        Object.class,
        Object.class,
        byte[].class
      )
    );
  }

  /**
   * Cell 11, used only on the encrypt path.
   */
  private static Object getBytes
  (
    Object string,
    Object charsetName
  )
  {

    CallSiteLinkage holder = CallSiteLinkage.cells.get((11));
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep((11),
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.objectPairType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep((11), null, ble);
      }
    }
    
    try {
      return ((CallSite)holder.get()).getTarget().invokeExact( string, charsetName );
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  /**
   * Same type as doFinalBytes but its own cell 12, so the encrypt and decrypt paths link
   * independently.
   */
  private static Object doFinalEncrypt
  (
    Object cipher,
    byte[] input
  )
  {

    CallSiteLinkage holder = CallSiteLinkage.cells.get((12));
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep((12),
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.doFinalType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep((12), null, ble);
      }
    }
    
    try {
      return ((CallSite)holder.get()).getTarget().invokeExact( cipher, input );
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  /**
   * Cell 13; the String return lets the result be used without a cast in encrypt.
   */
  private static String encodeToString
  (
    Object encoder,
    byte[] bytes
  )
  {

    CallSiteLinkage holder = CallSiteLinkage.cells.get((13));
    
    if (holder == null) {
      try {
        holder = CallSiteLinkage.keep((13),
          CallSiteLinkage.site( EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedProperties.encodeToStringType(), "" ),
          null
        );
      } catch (LinkageError ble) {
        holder = CallSiteLinkage.keep((13), null, ble);
      }
    }
    
    try {
      return (String) ((CallSite)holder.get()).getTarget().invokeExact( encoder, bytes );
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
    
  }

  private static MethodType encodeToStringType()
  {
    return
    (
      MethodType.methodType
      (
        String.class,
        Object.class,
        byte[].class
      )
    );
  }

  /**
   * Caches each linked call site (or its linkage failure) once per cell.
   */
  private static final class CallSiteLinkage
  {

    /**
     * Fourteen cells, indices 0 to 13, one for each helper plus the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);

    /**
     * Holds the linked CallSite or MethodHandle, or null when error is set.
     */
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      super();
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet fills only an empty cell, so under a race the first stored entry wins;
      // reading the cell again returns that winner rather than this call's entry.
      EncryptedProperties.CallSiteLinkage.cells.compareAndSet(cell, null, new EncryptedProperties.CallSiteLinkage(value, error));
      return (EncryptedProperties.CallSiteLinkage.cells.get(cell));
    }

    Object get() {
      // A cached error is rethrown on every access, so a failed link stays failed for as long as
      // the class is loaded.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bsm, Object ... args) {
      try {
        // The arguments are spread into bootstrap as lookup, name, type and encoded.
        final Object result = bsm.invokeWithArguments(args);
        if (!(result instanceof CallSite))
          throw new ClassCastException();
        // args[2] is the requested MethodType, and a mismatch here stops a later invokeExact from
        // failing with a less clear error.
        if (! ((CallSite)result).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        // Errors such as BootstrapMethodError pass through as they are, while any other throwable
        // is wrapped.
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bsm, Object ... args) {
      try {
        if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException rfe) {
      // A LinkageError cause is returned directly, without building a new error.
      if (rfe.getCause() instanceof LinkageError)
        return (LinkageError)rfe.getCause();
      // IncompatibleClassChangeError is the fallback; the checks below replace it by the kind of
      // reflective exception.
      LinkageError ble = new IncompatibleClassChangeError(rfe.getMessage());
      if (rfe instanceof IllegalAccessException)
        ble = new IllegalAccessError(rfe.getMessage());
      if (rfe instanceof NoSuchMethodException)
        ble = new NoSuchMethodError(rfe.getMessage());
      if (rfe instanceof NoSuchFieldException)
        ble = new NoSuchFieldError(rfe.getMessage());
      // The cause is set to the original cause when there is one, otherwise to the reflective
      // exception itself.
      ble.initCause(rfe.getCause() == null ? rfe : rfe.getCause());
      return ble;
    }

    static <T extends Throwable> RuntimeException pass(Throwable bex) throws T {
      // The cast to T is erased, so a checked exception leaves without being declared; this method
      // never returns normally, and callers write throw pass(e) only to satisfy the compiler.
      throw (T)bex;
    }
  }

}
