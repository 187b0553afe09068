/*
 * Talks to the Android keystore daemon over a framed protocol on the reserved local socket
 * "keystore", and also reads credential-store state through reflection on platform classes. Each
 * public key or certificate method turns its string name into UTF-8 bytes and passes a numeric
 * command and its arguments to sendRequest. It then reads the static lastResponseCode that
 * sendRequest leaves behind to decide whether the call succeeded. Because that code is one static
 * field shared by every call, getLastResponseCode describes only the most recent request. The
 * three state readers each map platform values to CredStoreState: one through the socket, one
 * through a binder stub and one through KeyStore.state.
 */
package com.lanrilor.core;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import com.lanrilor.util.LanriLorLog;

import keystore.ipc.binder.KeystoreServiceStub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class KeyStoreClient
{

  /**
   * Status bytes a reply may start with; sendRequest stores the first reply byte in
   * lastResponseCode as is, so values outside this list can also appear there.
   */
  public static final int RESPONSE_OK = 1;
  public static final int RESPONSE_LOCKED = 2;
  public static final int RESPONSE_UNINITIALIZED = 3;
  public static final int RESPONSE_SYSTEM_ERROR = 4;
  public static final int RESPONSE_PROTOCOL_ERROR = 5;
  public static final int RESPONSE_PERMISSION_DENIED = 6;
  public static final int RESPONSE_KEY_NOT_FOUND = 7;
  public static final int RESPONSE_VALUE_CORRUPTED = 8;
  public static final int RESPONSE_UNDEFINED_ACTION = 9;
  public static final int RESPONSE_WRONG_PASSWORD = 10;

  public static final String CA_CERT_PREFIX = "CACERT_";
  public static final String USER_CERT_PREFIX = "USRCERT_";
  public static final String USER_KEY_PREFIX = "USRPKEY_";

  /**
   * Address in Android's reserved local namespace; each request opens a fresh socket to it.
   */
  private static final LocalSocketAddress KEYSTORE_ADDRESS = new LocalSocketAddress("keystore", LocalSocketAddress.Namespace.RESERVED);
  /**
   * Holds the status of the latest sendRequest call and reads RESPONSE_OK before any request has
   * been made.
   */
  private static int lastResponseCode = RESPONSE_OK;

  public static boolean addCaCertificate(String key)
  {
    byte[] keyBytes = toUtf8Bytes(key);
    return addCaCertificateBytes(keyBytes);
  }

  private static boolean addCaCertificateBytes(byte[] keyBytes)
  {
    // The boolean reflects only lastResponseCode; any reply blobs are discarded.
    sendRequest(101, new byte[][]{keyBytes});
    return lastResponseCode == RESPONSE_OK;
  }

  public static boolean removeCaCertificate(String key)
  {
    byte[] keyBytes = toUtf8Bytes(key);
    return removeCaCertificateBytes(keyBytes);
  }

  private static boolean removeCaCertificateBytes(byte[] keyBytes)
  {
    sendRequest(100, new byte[][]{keyBytes});
    return lastResponseCode == RESPONSE_OK;
  }

  // Writes the command byte and each argument with a two-byte length prefix to the keystore socket,
  // then reads the status byte followed by length-prefixed reply blobs.
  private static ArrayList<byte[]> sendRequest(int code, byte[]... values)
  {
    // Set first so that every early return (bad argument, immediate EOF, I/O error or truncated
    // reply) reports RESPONSE_PROTOCOL_ERROR.
    lastResponseCode = RESPONSE_PROTOCOL_ERROR;
    for (byte[] b : values)
    {
      // Lengths travel in two bytes, so a null or 65536-byte argument is refused before any
      // connection is made.
      if ((b == null) || (b.length > 65535))
      {
        return null;
      }
    }
    LocalSocket socket = new LocalSocket();
    try
    {
      socket.connect(KEYSTORE_ADDRESS);
      OutputStream output = socket.getOutputStream();
      output.write(code);
      for (byte[] b : values)
      {
        // OutputStream.write(int) keeps only the low eight bits, so a 300-byte value is sent as
        // 0x01 then 0x2C, high byte first.
        output.write(b.length >> 8);
        output.write(b.length);
        output.write(b);
      }
      output.flush();
      // Half-closing marks the end of the request for the daemon while the reply can still be
      // read.
      socket.shutdownOutput();
      InputStream input = socket.getInputStream();
      int status = input.read();
      if (status != RESPONSE_OK)
      {
        // An immediate EOF (-1) keeps RESPONSE_PROTOCOL_ERROR; any real status byte, for example
        // 7, is recorded as is.
        if (status != -1)
        {
          lastResponseCode = status;
        }
        return null;
      }
      ArrayList<byte[]> list = new ArrayList<>();
      for (;;)
      {
        // EOF before a length prefix is the normal end of the reply; EOF after one length byte or
        // inside a blob means the reply is truncated.
        int lengthHigh = input.read();
        if (lengthHigh == -1)
        {
          break;
        }
        int lastRead = input.read();
        if (lastRead == -1)
        {
          return null;
        }
        int length = lengthHigh << 8 | lastRead;
        byte[] blobBytes = new byte[length];
        int offset = 0;
        // read may return fewer bytes than requested, so this keeps filling from offset until the
        // whole blob has arrived.
        while (offset < length)
        {
          lastRead = input.read(blobBytes, offset, length - offset);
          if (lastRead == -1)
          {
            return null;
          }
          offset += lastRead;
        }
        list.add(blobBytes);
      }
      // Only a fully read reply counts as success, even one with zero blobs.
      lastResponseCode = RESPONSE_OK;
      return list;
    }
    catch (IOException e)
    {
      return null;
    }
    finally
    {
      try
      {
        // Runs on every path, including the early returns inside the try.
        socket.close();
      }
      catch (IOException ignored) {}
    }
  }

  public static byte[] getBytes(String key)
  {
    byte[] keyBytes = toUtf8Bytes(key);
    return fetchBytes(keyBytes);
  }

  private static byte[] fetchBytes(byte[] keyBytes)
  {
    ArrayList<byte[]> reply = sendRequest(103, new byte[][]{keyBytes});
    // Returns the first blob only; later blobs are ignored, and a failed or empty reply gives
    // null.
    return (reply == null) || (reply.isEmpty()) ? null : (byte[])reply.get(0);
  }

  private static byte[] toUtf8Bytes(String string)
  {
    try
    {
      // UTF-8 is always supported, so the catch only satisfies the checked exception; a null
      // string throws NullPointerException.
      return string.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(e);
    }
  }

  public static int getLastResponseCode()
  {
    return lastResponseCode;
  }

  public static boolean isKeyPresent()
  {
    // Returns true only when the daemon answers RESPONSE_KEY_NOT_FOUND; any other status,
    // including OK, gives false.
    sendRequest(122, new byte[0][]);
    return lastResponseCode == RESPONSE_KEY_NOT_FOUND;
  }

  public static LanriLorEnum.CredStoreState getCredStoreStateFromService() throws Exception
  {
    int state;
    try
    {
      // Reflection failures here are not RemoteException, so they propagate without being logged.
      Class<?> c = Class.forName("android.os.ServiceManager");
      Method method = c.getMethod("getService", new Class[] {String.class});
      state = KeystoreServiceStub.asInterface((IBinder)method.invoke(null, new Object[] {"android.security.keystore"})).getState();
    }
    catch (RemoteException e)
    {
      LanriLorLog.error("Exception communicating with KeyStoreService", e);
      throw e;
    }
    // State values 1, 2 and 3 map to unlocked, locked and uninitialized; any other value throws.
    switch (state)
    {
      case 1:
        return LanriLorEnum.CredStoreState.UNLOCKED;
      case 2:
        return LanriLorEnum.CredStoreState.LOCKED;
      case 3:
        return LanriLorEnum.CredStoreState.UNINITIALIZED;
    }
    throw new Exception("Failed to communicate with cred store. return code: " + state);
  }

  public static boolean unlockCredStore()
  {
    sendRequest(108, new byte[0][]);
    return lastResponseCode == RESPONSE_OK;
  }

  public static LanriLorEnum.CredStoreState getCredStoreStateViaReflection() throws Exception
  {
    // This default is returned for any state that is neither LOCKED nor UNLOCKED.
    LanriLorEnum.CredStoreState credStoreState = LanriLorEnum.CredStoreState.UNINITIALIZED;

    Class keystoreClass = Class.forName("android.security.KeyStore");
    Method getInstance = keystoreClass.getDeclaredMethod("getInstance", new Class[] {});
    Method stateMethod = keystoreClass.getDeclaredMethod("state", new Class[] {Integer.TYPE});

    Object keyStoreInstance = getInstance.invoke(null, new Object[] {});

    Class UsersHandle = UserHandle.class;
    Method getmyUserId = UsersHandle.getDeclaredMethod("myUserId", new Class[] {});

    Integer myCurrUserId = (Integer)getmyUserId.invoke(null, new Object[] {});

    Class keystoreState = Class.forName("android.security.KeyStore$State");

    Object state = stateMethod.invoke(keyStoreInstance, new Object[] {myCurrUserId});
    // The constants are static fields read with getField, so identity comparison matches the
    // object that state() returned.
    if (state == keystoreState.getField("LOCKED").get(null))
    {
      credStoreState = LanriLorEnum.CredStoreState.LOCKED;
    }
    else if (state == keystoreState.getField("UNLOCKED").get(null))
    {
      credStoreState = LanriLorEnum.CredStoreState.UNLOCKED;
    }
    return credStoreState;
  }

  public static boolean removeKey(String key)
  {
    byte[] keyBytes = toUtf8Bytes(key);
    return removeKeyBytes(keyBytes);
  }

  private static boolean removeKeyBytes(byte[] keyBytes)
  {
    sendRequest(112, new byte[][]{keyBytes});
    return lastResponseCode == RESPONSE_OK;
  }

  public static boolean putKey(String key, byte[] value)
  {
    byte[] keyBytes = toUtf8Bytes(key);
    return putKeyBytes(keyBytes, value);
  }

  private static boolean putKeyBytes(byte[] keyBytes, byte[] valueBytes)
  {
    // A null value fails the argument check in sendRequest, so this returns false with
    // RESPONSE_PROTOCOL_ERROR and no connection is made.
    sendRequest(105, new byte[][]{keyBytes, valueBytes});
    return lastResponseCode == RESPONSE_OK;
  }

  public static boolean clearCredStore()
  {
    sendRequest(114, new byte[0][]);
    return lastResponseCode == RESPONSE_OK;
  }

  public static LanriLorEnum.CredStoreState getCredStoreState() throws Exception
  {
    sendRequest(116, new byte[0][]);

    // The status byte doubles as the state: 1 (RESPONSE_OK) means unlocked, 2 locked and 3
    // uninitialized; a failed exchange leaves 5, which throws.
    switch (lastResponseCode)
    {
      case 1:
        return LanriLorEnum.CredStoreState.UNLOCKED;
      case 2:
        return LanriLorEnum.CredStoreState.LOCKED;
      case 3:
        return LanriLorEnum.CredStoreState.UNINITIALIZED;
    }
    throw new Exception("KeyStore Exception Error code : " + lastResponseCode);
  }

  public static String toUtf8String(byte[] bytes)
  {
    try
    {
      // Inverse of toUtf8Bytes; malformed sequences become replacement characters instead of
      // failing.
      return new String(bytes, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(e);
    }
  }

  public static boolean removeUserCertificate(String key)
  {
    byte[] keyBytes = toUtf8Bytes(key);
    return removeUserCertificateBytes(keyBytes);
  }

  private static boolean removeUserCertificateBytes(byte[] keyBytes)
  {
    sendRequest(117, new byte[][]{keyBytes});
    return lastResponseCode == RESPONSE_OK;
  }
}
