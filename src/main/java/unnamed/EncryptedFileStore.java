/*
 * Keeps a map of string keys to string or byte-array values in memory and stores it as one
 * password-encrypted file in the app's private files directory. Opening derives a key from the
 * password with AppHelpers.pbkdf2, then reads, decrypts and parses the file into the map if the
 * file exists. The put, get and remove methods change only the in-memory map; nothing reaches disk
 * until save serializes, encrypts and overwrites the whole file. Public methods report problems as
 * StorageException and wrap unexpected exceptions with code -4300.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class EncryptedFileStore {

  private final String name;

  /**
   * Values are String (from putString or type-0 entries in the file) or byte[] (from putBytes or
   * type-1 entries); save and getString depend on this split.
   */
  private Map entries;

  public static EncryptedFileStore open(String name, String password, int iterations, Context context)
      throws StorageException {
    // Key derivation always uses 320 iterations, whatever iteration count is passed.
    return new EncryptedFileStore(name, password, 320, context);
  }

  /**
   * Checks the context, the name and the iteration count in that order before touching any file.
   */
  private EncryptedFileStore(String name, String password, int iterations, Context context)
      throws StorageException {
    try {
      Map entries = null;

      checkContext(context);
      validateName(name);

      checkPositive(iterations);

      // A file shorter than 4 bytes is treated as absent, so the same path both reopens an
      // existing store and creates a new one.
      if (fileExists(name, 4, context)) {
        byte[] key = deriveKey(password, iterations);

        // the first 4 characters of the file hold the format version
        CryptoResult cryptoInfo = AppHelpers.decrypt(
            (byte) 3,
            (byte) 3,
            key,
            null,
            AppHelpers.fromHex(readFile(name, context).substring(4)));

        // A nonzero decrypt code aborts through throwInternalError, so no store is built with a
        // partial map.
        int err = cryptoInfo.getReturnCode();
        if (err == 0) {
          entries = EncryptedFileStore.parseEntries(
              new String(cryptoInfo.getOutput()));
        } else {
          throwInternalError(err);
        }
      } else {
        //the storage did not exist; start from scratch
        entries = new HashMap();
      }

      this.entries = entries;
      this.name = name;
    } catch (StorageException e) {
      throw e;
    } catch (Exception e) {
      throw new StorageException(
          -4300,
          e);
    }
  }


  /**
   * The iterations argument is not used; the key is derived with 320 iterations, the same count
   * open passes to the constructor, so a file saved here reopens with the same password.
   */
  public final void save(String password, int iterations, Context context) throws StorageException {
    try {
      checkContext(context);

      checkPositive(320);

      byte[] key = deriveKey(password, 320);

      Map entries = this.entries;
      String name = this.name;

      String plainText;
      StringBuilder buffer = new StringBuilder();
      String delim1 = "\u00a7";
      String delim2 = "\u00a8";
      // Puts the entry separator only between entries, never before the first one.
      boolean first = true;
      Iterator entrySet = entries.entrySet().iterator();
      while (entrySet.hasNext()) {
        Map.Entry entry = (Map.Entry) entrySet.next();

        String k = (String) entry.getKey();
        String value;
        Object raw = entry.getValue();
        byte type;
        // Anything that is not a String is cast to byte[], since putString, putBytes and
        // parseEntries are the only sources of values.
        if (raw instanceof String) {
          value = (String) raw;
          type = (byte) 0;
        } else {
          // Byte arrays are written as text from AppHelpers.toHex with type 1. parseEntries turns them back
          // with AppHelpers.fromHex.
          value = AppHelpers.toHex((byte[]) raw);
          type = (byte) 1;
        }

        if (first) {
          first = false;
        } else {
          buffer.append(delim2);
        }

        // construct a string of entries
        buffer.append(k);
        buffer.append(delim1);
        buffer.append(value);
        buffer.append(delim1);
        // The type byte is appended as its decimal text, "0" or "1", which parseEntries reads with
        // Byte.parseByte.
        buffer.append(type);
      }
      plainText = buffer.toString();

      // getBytes uses the platform default charset, the same one the constructor uses when it
      // rebuilds the text with new String.
      CryptoResult cryptoInfo =
          AppHelpers.encrypt((byte) 3, (byte) 3, key, null, plainText.getBytes());

      int err = cryptoInfo.getReturnCode();
      if (err == 0) {
        // The 4-character prefix is what the constructor removes with substring(4) before it
        // decodes the hex.
        String cipherText = "0001" + AppHelpers.toHex(cryptoInfo.getOutput());

        FileOutputStream actualFile = null;
        try {
          // MODE_PRIVATE replaces any existing file.
          actualFile = context.openFileOutput(fileName(name), Context.MODE_PRIVATE);
          actualFile.write(cipherText.getBytes());
        } finally {
          try {
            if (actualFile != null) {
              try {
                // flush and sync push the bytes to storage before close; close sits in an inner
                // finally so the stream is closed even when sync throws.
                actualFile.flush();
                actualFile.getFD().sync();
              } finally {
                actualFile.close();
              }
            }
          } catch (IOException e) {
            throw e;
          }
        }
      } else {
        throwInternalError(err);
      }
    } catch (StorageException e) {
      throw e;
    } catch (Exception e) {
      throw new StorageException(
          -4300,
          e);
    }
  }

  /**
   * Null values give -4312. Values containing either delimiter are rejected with -4314, because
   * they would split into the wrong fields on parse. An existing key is overwritten whatever its
   * old type.
   */
  public final void putString(String key, String value) throws StorageException {
    try {
      checkKey(key);

      if (value == null) {
        throw new StorageException(-4312);
      }
      if (value.contains("\u00a8") || value.contains("\u00a7")) {
        throw new StorageException(-4314);
      }
      this.entries.put(key, value);
    } catch (StorageException e) {
      throw e;
    } catch (Exception e) {
      throw new StorageException(
          -4300,
          e);
    }
  }

  /**
   * No delimiter check is made here. The array is kept by reference, so the caller's later changes
   * to it show up in the store.
   */
  public final void putBytes(String key, byte[] value) throws StorageException {
    try {
      checkKey(key);

      if (value == null) {
        throw new StorageException(-4312);
      }
      this.entries.put(key, value);
    } catch (StorageException e) {
      throw e;
    } catch (Exception e) {
      throw new StorageException(
          -4300,
          e);
    }
  }

  /**
   * A missing key fails with -4311; it is not ignored.
   */
  public final void remove(String key) throws StorageException {
    try {
      checkKey(key);

      if (!this.entries.containsKey(key)) {
        throw new StorageException(-4311);
      }

      this.entries.remove(key);
    } catch (StorageException e) {
      throw e;
    } catch (Exception e) {
      throw new StorageException(
          -4300,
          e);
    }
  }

  /**
   * Fails with -4311 when the key is absent and with -4315 when the entry holds a byte array.
   */
  public final String getString(String key) throws StorageException {
    try {
      checkKey(key);

      if (!this.entries.containsKey(key)) {
        throw new StorageException(-4311);
      }

      Object v = this.entries.get(key);
      if (!(v instanceof String)) {
        throw new StorageException(-4315);
      }

      return (String) v;
    } catch (StorageException e) {
      throw e;
    } catch (Exception e) {
      throw new StorageException(
          -4300,
          e);
    }
  }

  public final Map getEntries() throws StorageException {
    try {
      // Returns a new HashMap, so adding or removing keys on the result leaves the store
      // unchanged; the values themselves are shared.
      return new HashMap(this.entries);
    } catch (Exception e) {
      throw new StorageException(
          -4300,
          e);
    }
  }

  /**
   * Works on the file by name alone, with no password and no decryption. It fails with -4304 when
   * the prefixed file name is not in context.fileList(). An open store keeps its in-memory
   * entries, and a later save on it writes the file again.
   */
  public static void delete(String name, Context context) throws StorageException {
    try {
      validateName(name);
      checkContext(context);

      boolean found = false;

      String[] fileListDel = context.fileList();

      for (String aFileListDel : fileListDel) {
        if (aFileListDel.equals(fileName(name))) {
          found = true;

          break;
        }
      }

      if (!found) {
        throw new StorageException(-4304);
      }

      // deletes the storage entirely
      context.deleteFile(fileName(name));
    } catch (StorageException e) {
      throw e;
    } catch (Exception e) {
      throw new StorageException(
          -4300,
          e);
    }
  }

  ///////////////////////// HELPER METHODS /////////////////////////

  private static void checkContext(Context context) throws StorageException {
    if (context == null) {
      throw new StorageException(-4306);
    }
  }

  private static void checkPositive(int value) throws StorageException {
    if (value <= 0) {
      throw new StorageException(-4307);
    }
  }

  private static void validateName(String name) throws StorageException {
    if (name == null) {
      throw new StorageException(-4301);
    }

    // Replacing '-', '_' and '.' with 'x' lets those three characters through the AppHelpers.isAlphanumeric check.
    String nameCopy = name.replace('-', 'x');
    nameCopy = nameCopy.replace('_', 'x');
    nameCopy = nameCopy.replace('.', 'x');
    // For example, "my-store.v1" is checked as "myxstorexv1".
    if (!AppHelpers.isAlphanumeric(nameCopy)) {
      throw new StorageException(-4303);
    }

    // The length is checked after the characters, so an over-long name with bad characters reports
    // -4303, not -4302.
    if (name.length() == 0 || name.length() > 100) {
      throw new StorageException(-4302);
    }
  }

  private static void checkKey(String key) throws StorageException {
    if (key == null) {
      throw new StorageException(-4308);
    }
    // Keys must be 1 to 100 characters. Unlike names, no characters are mapped before the AppHelpers.isAlphanumeric
    // check.
    if (key.length() > 100 || key.length() == 0) {
      throw new StorageException(-4309);
    }

    if (!AppHelpers.isAlphanumeric(key)) {
      throw new StorageException(-4310);
    }
  }

  /**
   * Matches the prefixed name in context.fileList() and then checks the real file's size under
   * getFilesDir(). Returns false when no listed file matches or the file is shorter than
   * minimumSize.
   */
  private static boolean fileExists(String name, int minimumSize, Context context) {
    String fileName;
    String path;
    String[] fileList = context.fileList();

    for (String aFileList : fileList) {
      fileName = aFileList;

      if (fileName.equals(fileName(name))) {
        path = context.getFilesDir().getAbsolutePath() + "/" + fileName;
        File tmp = new File(path);
        if (tmp.exists() && tmp.length() >= minimumSize) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * A null password becomes empty bytes, so it still derives a key and does not fail. The salt is
   * fixed, so one password and iteration count always yield the same 32-byte key.
   */
  private static byte[] deriveKey(String password, int iterations) throws StorageException {
    byte[] key;

    byte[] passwordBytes;
    if (password == null) {
      passwordBytes = new byte[0];
    } else {
      passwordBytes = password.getBytes();
    }
    byte keyLength = (byte) 32;
    byte[] salt =
        AppHelpers.fromHex("AAE43791BA660FBFA9F79B8B51027D72");
    byte hash = (byte) 3;

    CryptoResult derived = AppHelpers.pbkdf2(hash, passwordBytes, salt, iterations, keyLength);

    switch (derived.getReturnCode()) {
      case 0:
        key = derived.getOutput();
        break;
      // throwInternalError always throws, so the null assignment after it is never reached.
      default:
        throwInternalError(derived.getReturnCode());
        key = null;
    }

    return key;
  }

  /**
   * Reverses the format written by save. Any exception inside, such as a bad number, is reported
   * as -4305.
   */
  private static Map parseEntries(String plainText) throws StorageException {
    try {
      Map result = new HashMap();

      String delim2 = "\u00a8";
      String delim1 = "\u00a7";
      String[] entries = plainText.split(delim2);

      // An empty plaintext splits into one empty string; treating that as zero entries lets an
      // empty saved store reopen.
      if (entries.length == 1 && entries[0].length() == 0) {
        // special case wherein an empty entry can be left over. Then there are zero entries
      } else {
        for (String entry : entries) {
          String[] kv = entry.split(delim1);
          if (kv.length < 2) throw new StorageException(-4305);

          // byte values are stored in encoded text form and decoded here
          Object v;
          // Type 0 means String; any other type value is decoded as hex into a byte[].
          byte type = Byte.parseByte(kv[2]);
          if (type != (byte) 0) {
            v = AppHelpers.fromHex(kv[1]);
          } else {
            v = kv[1];
          }
          result.put(kv[0], v);
        }
      }
      return result;
    } catch (Exception e) {
      throw new StorageException(-4305);
    }
  }

  /**
   * Reads the whole file in 1024-byte chunks and decodes it with the default charset. Open and
   * read errors become -4305; an error on close propagates as IOException.
   */
  private static String readFile(String name, Context context)
      throws StorageException, IOException {
    FileInputStream actualFile = null;

    ByteArrayOutputStream tmp = new ByteArrayOutputStream();

    byte[] buf = new byte[1024];

    int read;

    try {
      actualFile = context.openFileInput(fileName(name));

      while ((read = actualFile.read(buf)) != -1) {
        tmp.write(buf, 0, read);
      }
      return new String(tmp.toByteArray());
    } catch (Exception e) {
      throw new StorageException(
          -4305,
          e);
    } finally {
      try {
        if (actualFile != null) {
          actualFile.close();
        }
      } catch (IOException e) {
        throw e;
      }
    }
  }

  /**
   * Always throws; the nonzero AppHelpers code is put in the message of the cause.
   */
  private static void throwInternalError(int sdkError) throws StorageException {
    throw new StorageException(-4300,
        new Throwable("Internal SDK error: " + sdkError));
  }

  /**
   * Both fileExists and delete compare against this prefixed form, and every file access uses it.
   */
  private static String fileName(String name) {
    return "VDS_" + name;
  }

}
