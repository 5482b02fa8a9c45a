/*
 * Reads and writes surfboard design files made of "key : value" lines, with short codes mapped to
 * field names through a two-way table, followed by parenthesised blocks for the outline, the two
 * profiles and the slices. Writing goes through openWriter, which either returns a plain writer or
 * writes a clear-text header and wraps the stream in a password-based cipher; writeBoardFields
 * then emits every field and closes the writer. Reading goes through openReader, which inspects
 * the first seven characters to choose plain text or a cipher stream, and then readBoardStream,
 * which dispatches each line on its field name and hands curve and slice blocks to readCurves and
 * readSlices. Cipher sessions are cached by header name in a shared static list and re-initialised
 * for each stream, and board reads are serialised by a class-level lock.
 */
package hui.surf.gcode;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import hui.surf.app.ShaperApp;
import hui.surf.board.FileConstants;
import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.GridPoint;
import hui.surf.curve.GridPointList;
import hui.surf.curve.Outline;
import hui.surf.editor.EditorConstants.LengthUnit;
import hui.surf.util.ArrayFormatter;

/**
 * Every field and method is static: the class holds the shared code table, the cipher session
 * cache and the format's parse patterns.
 */
public class BoardFile
{
  /**
   * Splits a trimmed "key : value" line on any run of colons and spaces, so "p01 : 180.5" gives
   * ["p01", "180.5"]; a value containing spaces is split further, which is why text fields are
   * re-read with keyValuePattern.
   */
  public static final Pattern colonSpacePattern = Pattern.compile("[: ]+");
  /**
   * Group 1 captures everything from the first opening bracket to the last closing one, so "p27 :
   * [1.0, 2.5]" yields "1.0, 2.5".
   */
  public static final Pattern bracketPattern = Pattern.compile("\\[(.*)\\]+");
  /**
   * Separates the numbers captured inside brackets on runs of commas and spaces, so "1.0, 2.5"
   * yields the two tokens "1.0" and "2.5".
   */
  public static final Pattern commaPattern = Pattern.compile("[, ]+");
  /**
   * Used where single spaces separate tokens, as in curve point lines and slice header lines.
   */
  public static final Pattern spacePattern = Pattern.compile("[ ]+");
  /**
   * Captures all text after the first colon and the whitespace that follows it, so "p08 : My
   * Board: v2" gives "My Board: v2", keeping the inner spaces and colons that splitFields would
   * break apart.
   */
  public static final Pattern keyValuePattern = Pattern.compile("[^:]*:\\s*(.*)");
  /**
   * Matches empty lines and lines of whitespace only; the block readers skip these lines.
   */
  public static final Pattern blankLinePattern = Pattern.compile("^\\s*$");

  /**
   * Two-way tables filled once by the static block. Lookups in either direction fall back to the
   * input string, so unregistered names such as "noseAngelWings" are written and read under their
   * plain names.
   */
  private static final HashMap<String,String> nameToKey = new HashMap();
  private static final HashMap<String,String> keyToName = new HashMap();
  // PBE salt placeholder
  private static PBEParameterSpec pbeParams = new PBEParameterSpec(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00,
                                                                              (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}, 20);
  private static SecretKey secretKey;
  private static Cipher cipher;
  /**
   * Clear-text header written before an encrypted body. It is twelve characters long, and
   * openReader consumes exactly twelve: seven to test, two more to complete the session name, and
   * three it skips.
   */
  private static String header = "%BRD-1.02s00";
  /**
   * Sessions are looked up by name and reused, so one Cipher object can be re-initialised by
   * several streams in turn.
   */
  private static List<CipherSession> openSessions = Collections.synchronizedList(new ArrayList<CipherSession>());
  /**
   * Selects the case of the version string that writeBoardFields writes: lowercase "v4.4" when
   * set, otherwise "V4.4".
   */
  private static boolean legacyVersion = false;

  /**
   * These initial values are replaced by the static block at class load.
   */
  private static long seed = 31;
  private static long seedHash = 32;
  static {
    // seed becomes a random whole number from 0 to 100000 inclusive; seedHash is seed raised to a
    // fixed exponent modulo a fixed modulus, computed with BigInteger so that the power is never
    // formed as an overflowing long.
    seed = Math.round(100000.0*Math.random());
    seedHash = BigInteger.valueOf(seed).modPow(BigInteger.valueOf(52963), BigInteger.valueOf(2098559914981l)).longValue();
  }

  static {
    // Registers each short file key with its field name. "author" is registered twice, so
    // toKey("author") returns "p45" because the later call overwrites it, while both "p09" and
    // "p45" read back as "author".
    register("p01", "length");
    register("p02", "curvLength");
    register("p03", "thickness");
    register("p04", "width");
    register("p05", "noseRocker");
    register("p06", "tailRocker");
    register("p07", "version");
    register("p08", "name");
    register("p09", "author");
    register("p10", "blankFile");
    register("p11", "topCuts");
    register("p12", "bottomCuts");
    register("p13", "railCuts");
    register("p14", "cutterDiam");
    register("p15", "blankPivot");
    register("p16", "boardPivot");
    register("p17", "maxAngle");
    register("p18", "noseMargin");
    register("p99", "tailMargin");
    register("p19", "noseLength");
    register("p20", "tailLength");
    register("p21", "deltaXNose");
    register("p22", "deltaXTail");
    register("p23", "deltaXMiddle");
    register("p24", "toTailSpeed");
    register("p25", "stringerSpeed");
    register("p26", "regularSpeed");
    register("p27", "strut1");
    register("p28", "strut2");
    register("p29", "cutterStartPos");
    register("p30", "blankTailPos");
    register("p31", "boardStartPos");
    register("p32", "outline");
    register("p33", "bottomProfile");
    register("p34", "topProfile");
    register("p35", "slices");
    register("p36", "slice");
    register("p37", "cp");
    register("p38", "currentUnits");
    register("p39", "noseRockerOneFoot");
    register("p40", "tailRockerOneFoot");
    register("p41", "showOriginalBoard");
    register("p42", "stringerSpeedBot");
    register("p43", "machOutputFolder");
    register("p44", "topShoulderAngle");
    register("p45", "author");
    register("p46", "topShoulderCuts");
    register("p47", "botRailCuts");
    register("p48", "rider");
    register("p49", "comments");
    register("p50", "fins");
    register("p51", "finType");
    register("p52", "description");
    register("p53", "securityLevel");
    register("p54", "modelName");
    register("p55", "akubirdBoardID");
    register("p56", "akubirdModelID");
    register("p57", "akubirdLastUpdate");
    register("p58", "checkSum");
    register("p59", "cutterThickness");
    register("p60", "botRailAngle");
    register("p61", "railStartAngle");
    register("p62", "firstActuatorX");
    register("p63", "secondActuatorX");
    register("p64", "thirdActuatorX");
    register("p65", "doubleCutStringer");
    register("p66", "dblCutTopY");
    register("p67", "dblCutTopZ");
    register("p68", "dblCutBotY");
    register("p69", "dblCutBotZ");
    register("p70", "railSpeed");
    register("p80", "awAngle");
    register("p81", "awDist");
    register("p82", "botStringerExtraZ");
    register("p83", "safetyAngle");
    register("p84", "useOldController");
    register("p100", "railDivider");
    register("p101", "railLine");
  }

  /**
   * Puts the pair in both tables. Re-registering a name or a key replaces the earlier entry in
   * that direction only.
   */
  private static void register(String key, String name)
  {
    keyToName.put(key, name);
    nameToKey.put(name, key);
  }

  /**
   * Returns the short code for a field name, or the name itself when it is not registered:
   * toKey("length") is "p01", while toKey("tailAngelWings") comes back unchanged.
   */
  public static String toKey(String name)
  {
    String key = nameToKey.get(name);
    if (key == null) return name;
    return key;
  }

  /**
   * Reverse of toKey with the same fallback, so readers accept coded and plain keys alike: both
   * "p01" and "length" resolve to "length".
   */
  public static String toName(String key)
  {
    String name = keyToName.get(key);
    if (name == null) return key;
    return name;
  }

  /**
   * Encrypts one line with a single doFinal call and prints the resulting bytes, reinterpreted as
   * a String in the platform charset. A null cipher prints the text unchanged; a cipher failure is
   * logged and the plain text is printed instead.
   */
  private static void writeField(String content, PrintWriter pw, Cipher myCipher)
  {
    if (myCipher != null)
      try
      {
        byte[] ciphertext = myCipher.doFinal(content.getBytes());
        content = new String(ciphertext);
      }
      catch (GeneralSecurityException e)
      {
        ShaperApp.logError(e);
        e.printStackTrace();
      }
    pw.println(content);
  }

  /**
   * Returns the cached session whose name equals the given name, or builds a PBEWithMD5AndDES
   * cipher and key for it and caches the new session. The password text depends on the name: names
   * starting with "%BRD-1.01" use one registered field name, other names use two registered names
   * joined together, and names ending in "ukadrib" use the name itself. If an algorithm or key
   * error occurs, it is logged and null is returned.
   */
  private static CipherSession cipherFor(String name)
  {
    CipherSession session = null;
    for (CipherSession open: openSessions)
    {
      if (name.equals(open.getName()))
      {
        return open;
      }
    }
    // the password is derived from the registered field names, or the name itself for "ukadrib" names
    String modelKey = BoardFile.toName("p22");
    if (!name.startsWith("%BRD-1.01"))
    {
      modelKey = BoardFile.toName("p22")+BoardFile.toName("p23");
    }
    if (name.endsWith("ukadrib"))
      modelKey = name;

    // PBEKeySpec takes a char array, so the password string is copied into one.
    char[] modelChars = new char[modelKey.length()];
    modelKey.getChars(0, modelKey.length(), modelChars, 0);
    SecretKeyFactory keyFactory;
    try
    {
      PBEKeySpec pbeKeySpec = new PBEKeySpec(modelChars);
      keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES"); //$NON-NLS-1$
      SecretKey secretKey = keyFactory.generateSecret(pbeKeySpec);
      Cipher cpher = Cipher.getInstance("PBEWithMD5AndDES"); //$NON-NLS-1$
      session = new CipherSession(cpher, secretKey, name);
      // Later calls with the same name return this session. Its Cipher is in whatever mode its
      // last user left it, which is why initCipher runs before each stream.
      openSessions.add(session);
      return session;
    }
    catch (NoSuchAlgorithmException e)
    {
      ShaperApp.logError(e);
    }
    catch (InvalidKeySpecException e)
    {
      ShaperApp.logError(e);
    }
    catch (NoSuchPaddingException e)
    {
      ShaperApp.logError(e);
    }
    return null;
  }

  /**
   * Puts the session's shared Cipher into decrypt or encrypt mode with the shared pbeParams.
   * Reading and writing must use identical parameters for the data to round-trip. Key or parameter
   * errors are only logged, which leaves the Cipher in its previous state.
   */
  public static void initCipher(CipherSession session, boolean decrypting)
  {
    Cipher myCipher = session.getCipher();
    SecretKey secretKey = session.getKey();
    try
    {
      if (decrypting)
        myCipher.init(Cipher.DECRYPT_MODE, secretKey, pbeParams);
      else
        myCipher.init(Cipher.ENCRYPT_MODE, secretKey, pbeParams);
    }
    catch (InvalidKeyException e)
    {
      ShaperApp.logError(e);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      ShaperApp.logError(e);
    }
  }

  /**
   * Treats the text as encrypted only when positions 0, 4 and 6 hold '%', '-' and '.'; any
   * mismatch means plain. "%BRD-1.02s00" passes all three tests, while a plain file starting "p01
   * : 1" fails at position 0. The array needs at least seven entries.
   */
  public static boolean isPlainHeader(char []headerChars)
  {
    if (headerChars[0] != '%' ||
                headerChars[4] != '-' ||
                headerChars[6] != '.')
    {
      return true; // it's plain text
    }
    return false;
  }

  /**
   * Reads up to seven characters from the file and applies isPlainHeader. Slots that a short or
   * empty file leaves unfilled stay as zero chars; a zero at position 0 fails the '%' test, so
   * such a file reports as plain.
   */
  public static boolean isPlainFile(File boardFile) throws IOException
  {
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(boardFile);
      InputStreamReader isr = new InputStreamReader(fis);
      char []headerChars = new char[7];
      isr.read(headerChars, 0, 7);
      return isPlainHeader(headerChars);
    }
    finally
    {
      if (fis != null)
        fis.close();
    }
  }

  /**
   * Converts only inputs whose extension equals FileConstants.AKU_BRD. The output path drops the
   * last four characters of the canonical path, which fits a dot plus the three letters the log
   * message names, then appends "." and FileConstants.AKU_BRX. Any other file is only logged.
   */
  public static void convertToBrdName(File inFile) throws BadBoardException, IOException
  {
    String path = inFile.getCanonicalPath();
    String extension = FileConstants.extensionOf(inFile);
    if (extension != null && extension.equals(FileConstants.AKU_BRD))
    {
      File outFile = new File(path.substring(0, path.length() - 4) + "." + FileConstants.AKU_BRX);
      convertFile(inFile, outFile);
    }
    else
      ShaperApp.logger.info(inFile.getName() + " must end in \"brd\"");
  }

  /**
   * Neither stream is closed here. readBoardStream closes the input through its reader, and
   * writeBoardFields closes the output through its PrintWriter.
   */
  public static void convertFile(File from, File to) throws BadBoardException, IOException
  {
    // opening the output would empty the very file that is to be read
    if (from.getCanonicalFile().equals(to.getCanonicalFile()))
      throw new IOException("Cannot convert " + from.getName() + " onto itself");
    InputStream is = new FileInputStream(from);
    OutputStream os = new FileOutputStream(to);
    convertStream(is, os);
  }

  /**
   * Reads a board in either format, sets its security level to 4, and writes it back encrypted
   * under the default header through writeBoard2.
   */
  public static void convertStream(InputStream is, OutputStream os) throws BadBoardException, IOException
  {
    Board b = readBoard(is);
    b.setSecurityLevel(4);
    writeBoard2(b, os);

  }

  /**
   * Encrypted writer under the default header.
   */
  private static PrintWriter openWriter(OutputStream os) throws IOException
  {
    return openWriter(header, os);
  }

  private static PrintWriter openWriter(File file) throws IOException
  {
    return openWriter(header, file);
  }

  private static PrintWriter openWriter(String boardFile, File file) throws IOException
  {
    return openWriter(boardFile, new FileOutputStream(file));
  }

  /**
   * Encrypted by default; only the writeBoard overloads without a model name request plain output.
   */
  private static PrintWriter openWriter(String boardFile, OutputStream os) throws IOException
  {
    return openWriter(boardFile, os, false);
  }

  /**
   * Plain output wraps os in a buffered character writer. Otherwise the session for boardFile is
   * initialised for encryption, the header is written straight to os, and a PrintWriter over a
   * CipherOutputStream carries the body. Names ending in "ukadrib" key the cipher, but the default
   * header is what appears in the file, so such a file must be read with readBoard(is, name) using
   * the same name.
   */
  private static PrintWriter openWriter(String boardFile, OutputStream os, boolean plainOutput) throws IOException
  {
    PrintWriter pw = null;
    if (plainOutput)
    {
      pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os)));
    }
    else
    {
      CipherSession session = cipherFor(boardFile);
      initCipher(session, false);
      if (boardFile.endsWith("ukadrib"))
        boardFile = header;
      // the header is written in clear text before the encrypted body
      for (int i = 0; i < boardFile.length(); i++)
      {
        // OutputStream.write(int) keeps only the low eight bits of each char, so the header is
        // stored one byte per character.
        os.write(boardFile.charAt(i));
      }
      // The final cipher block is flushed only when the PrintWriter, and with it the
      // CipherOutputStream, is closed; writeBoardFields does this in its finally block.
      CipherOutputStream cos = new CipherOutputStream(os, session.getCipher());
      pw = new PrintWriter(cos);
    }
    return pw;
  }

  /**
   * Plain text with no header. The null name is never looked at, because plain output skips the
   * cipher.
   */
  public static void writeBoard(Board board, File file) throws IOException
  {
    PrintWriter pw = openWriter(null, new FileOutputStream(file), true);
    writeBoardFields(board, pw);
  }

  public static void writeBoard(Board board, OutputStream os) throws IOException
  {
    PrintWriter pw = openWriter(null, os, true);
    writeBoardFields(board, pw);
  }

  /**
   * Encrypted under modelName, which is also written as the header unless it ends in "ukadrib".
   */
  public static void writeBoard(Board board, OutputStream os, String modelName) throws IOException
  {
    PrintWriter pw = openWriter(modelName, os);
    writeBoardFields(board, pw);
  }

  /**
   * Encrypted under the default header; this is the form convertStream produces.
   */
  public static void writeBoard2(Board board, OutputStream os) throws IOException
  {
    PrintWriter pw = openWriter(os);
    writeBoardFields(board, pw);
  }

  public static void writeBoard(Board board, File file, String modelName) throws IOException
  {
    PrintWriter pw = openWriter(modelName, file);
    writeBoardFields(board, pw);
  }

  public static void writeBoard2(Board board, File file) throws IOException
  {
    PrintWriter pw = openWriter(file);
    writeBoardFields(board, pw);
  }

  /**
   * Writes the scalar fields first, then the optional text and array fields, then the three curve
   * blocks and the slice block, and closes pw in all cases, which also closes the underlying
   * stream. Length comes first because the reader builds each curve using the length read up to
   * that point. Null text fields are left out; the curves and slices are always written.
   */
  public static void writeBoardFields(Board board, PrintWriter pw)
  {
    try
    {
      pw.println(toKey("length")+" : "+
                      board.getLength());
      pw.println(toKey("curvLength")+" : "+
                      board.getCurveLength());
      pw.println(toKey("thickness")+" : "+
                      board.getThickness());
      pw.println(toKey("width")+" : "+
                      board.getWidth());
      if (legacyVersion)
        pw.println(toKey("version")+" : "+"v4.4");
      else
        pw.println(toKey("version")+" : "+"V4.4");
      if (board.getName() != null)
        pw.println(toKey("name")+" : "+board.getName());
      if (board.getAuthor() != null)
        pw.println(toKey("author")+" : "+board.getAuthor());
      if (board.getDescription() != null)
        pw.println(toKey("description")+" : "+board.getDescription());
      if (board.getModelName() != null)
        pw.println(toKey("modelName")+" : "+board.getModelName());
      pw.println(toKey("akubirdBoardID")+" : "+
                      board.getAkuBirdBoardId());
      pw.println(toKey("akubirdModelID")+" : "+
                      board.getAkuBirdModelId());
      pw.println(toKey("akubirdLastUpdate")+" : "+
                      board.getAkuBirdLastUpdate());
      if (board.getBlankFile() != null)
        pw.println(toKey("blankFile")+" : "+board.getBlankFile());
      if (board.getMachineFolder() != null)
        pw.println(toKey("machOutputFolder")+" : "+board.getMachineFolder());

      pw.println(toKey("topCuts")+" : "+
                      board.getTopCuts());
      pw.println(toKey("bottomCuts")+" : "+board.getBottomCuts());
      pw.println(toKey("railCuts")+" : "+board.getRailCuts());
      pw.println(toKey("cutterDiam")+" : "+
                      board.getCutterDiameter());
      pw.println(toKey("cutterThickness")+" : "+
                      board.getCutterThickness());
      pw.println(toKey("blankPivot")+" : "+
                      board.getBlankPivot());
      pw.println(toKey("boardPivot")+" : "+
                      board.getBoardPivot());
      pw.println(toKey("maxAngle")+" : "+
                      board.getMaxAngle());
      pw.println(toKey("noseMargin")+" : "+
                      board.getNoseMargin());
      pw.println(toKey("tailMargin")+" : "+
                      board.getTailMargin());
      pw.println(toKey("noseLength")+" : "+
                      board.getNoseLength());
      pw.println(toKey("tailLength")+" : "+
                      board.getTailLength());
      pw.println(toKey("deltaXNose")+" : "+
                      board.getDeltaXNose());
      pw.println(toKey("deltaXTail")+" : "+
                      board.getDeltaXTail());
      pw.println(toKey("deltaXMiddle")+" : "+
                      board.getDeltaXMiddle());
      pw.println(toKey("toTailSpeed")+" : "+
                      board.getToTailSpeed());
      pw.println(toKey("stringerSpeed")+" : "+
                      board.getStringerSpeed());
      pw.println(toKey("stringerSpeedBot")+" : "+
                      board.getStringerSpeedBot());
      pw.println(toKey("regularSpeed")+" : "+
                      board.getRegularSpeed());
      pw.println(toKey("railSpeed")+" : "+
                      board.getRailSpeed());
      pw.println(toKey("topShoulderAngle")+" : "+
                      board.getTopShoulderAngle());
      pw.println(toKey("botRailAngle")+" : "+
                      board.getBotRailAngle());
      pw.println(toKey("railStartAngle")+" : "+
                      board.getRailStartAngle());
      pw.println(toKey("topShoulderCuts")+" : "+
                      board.getTopShoulderCuts());
      pw.println(toKey("botRailCuts")+" : "+
                      board.getBotRailCuts());
      // These two names are not registered, so toKey returns them unchanged and they appear in the
      // file under their plain names.
      pw.println(toKey("noseAngelWings")+" : "+
                      board.isNoseAngelWings());
      pw.println(toKey("tailAngelWings")+" : "+
                      board.isTailAngelWings());
      pw.println(toKey("firstActuatorX")+" : "+
                      board.getFirstActuatorX());
      pw.println(toKey("secondActuatorX")+" : "+
                      board.getSecondActuatorX());
      pw.println(toKey("thirdActuatorX")+" : "+
                      board.getThirdActuatorX());
      pw.println(toKey("doubleCutStringer")+" : "+
                      board.isDoubleCutStringer());
      pw.println(toKey("dblCutTopY")+" : "+
                      board.getDblCutTopY());
      pw.println(toKey("dblCutTopZ")+" : "+
                      board.getDblCutTopZ());
      pw.println(toKey("dblCutBotY")+" : "+
                      board.getDblCutBotY());
      pw.println(toKey("dblCutBotZ")+" : "+
                      board.getDblCutBotZ());
      pw.println(toKey("awAngle")+" : "+
                      board.getAngelWingAngle());
      pw.println(toKey("awDist")+" : "+
                      board.getAngelWingDistance());
      pw.println(toKey("botStringerExtraZ")+" : "+
                      board.getBotStringerExtraZ());
      pw.println(toKey("safetyAngle")+" : "+
                      board.getSafetyAngle());
      // Units are stored as the enum ordinal; readBoardStream maps ordinals 0 to 7 back through an
      // explicit switch.
      pw.println(toKey("currentUnits")+" : "+
                      board.getCurrentUnits().ordinal());
      pw.println(toKey("securityLevel")+" : "+
                      board.getSecurityLevel());
      pw.println(toKey("showOriginalBoard")+" : "+
                      board.getShowOriginalBoard());
      // A new checksum string is generated on every save; see makeChecksum.
      pw.println(toKey("checkSum")+" : "+makeChecksum(board));

      if (board.getRider() != null)
        pw.println(toKey("rider")+" : "+board.getRider());
      if (board.getComments() != null)
        pw.println(toKey("comments")+" : "+board.getComments().replaceAll("\n", "\\\\n"));
      if (board.getFinType() != null)
        pw.println(toKey("finType")+" : "+board.getFinType());
      if (board.getFins() != null)
        writeFins(board.getFins(), pw);
      if (board.getFirstStrut() != null)
        pw.println(toKey("strut1")+" : "+ArrayFormatter.format(board.getFirstStrut()));
      if (board.getSecondStrut() != null)
        pw.println(toKey("strut2")+" : "+ArrayFormatter.format(board.getSecondStrut()));
      if (board.getHomePosition() != null)
        pw.println(toKey("cutterStartPos")+" : "+ArrayFormatter.format(board.getHomePosition()));
      if (board.getTailStop() != null)
        pw.println(toKey("blankTailPos")+" : "+ArrayFormatter.format(board.getTailStop()));
      if (board.getBoardInBlank() != null)
        pw.println(toKey("boardStartPos")+" : "+ArrayFormatter.format(board.getBoardInBlank()));

      // Outline, bottom, then top. The reader dispatches on each block's key, so this order only
      // matters for the curve count.
      writeCurve("outline", board.getOutline(), pw);
      writeCurve("bottomProfile", board.getBottom(), pw);
      writeCurve("topProfile", board.getDeck(), pw);
      writeSlices(board.getSlices(), pw);
    }
    finally
    {
      if (pw != null)
      {
        pw.close();
      }
    }
  }

  // 70 random digits, the first never zero, with fixed digits at
  // positions 11, 22, 33, 44 and 55
  public static String makeChecksum(Board board)
  {
    // The result depends only on the Random draws, not on the board. Seventy slots with one digit
    // each give a 70-character string with no separators, which splitFields keeps as a single
    // field.
    int []checkBuffer = new int[5*14];
    Random rnd = new Random();
    for (int i=0;i<checkBuffer.length;i++)
    {
      checkBuffer[i] = rnd.nextInt(10);
    }
    if (checkBuffer[0] == 0)
      checkBuffer[0] = 1;
    checkBuffer[11] = 3;
    checkBuffer[22] = 2;
    checkBuffer[33] = 4;
    checkBuffer[44] = 1;
    checkBuffer[55] = 9;
    StringBuffer sb = new StringBuffer();
    for (int i=0;i<checkBuffer.length;i++)
    {
      sb.append(checkBuffer[i]);
    }
    return sb.toString();
  }

  /**
   * Encrypted under the default header; readOutline finds this block by its key.
   */
  public static void writeOutline(Outline curve, File file) throws IOException
  {
    PrintWriter pw = openWriter(file);
    try
    {
      writeCurve("outline", curve, pw);
    }
    finally
    {
      if (pw != null)
      {
        pw.close();
      }
    }
  }

  /**
   * Top first, then bottom. readProfiles locates each block by its key, so the order does not
   * matter when reading.
   */
  public static void writeProfiles(Outline top, Outline bottom, File file) throws IOException
  {
    PrintWriter pw = openWriter(file);
    try
    {
      writeCurve("topProfile", top, pw);
      writeCurve("bottomProfile", bottom, pw);
    }
    finally
    {
      if (pw != null)
      {
        pw.close();
      }
    }
  }

  /**
   * The file holds one slice block with no "slices" wrapper, so readSlice(File) can treat the
   * first line as the slice header.
   */
  public static void writeSliceFile(Slice s, File file) throws IOException
  {
    PrintWriter pw = openWriter(file);
    try
    {
      writeSlice(s, pw);
    }
    finally
    {
      if (pw != null)
      {
        pw.close();
      }
    }

  }

  /**
   * Block layout: a "key : (" line, one line per control point, an optional nested gps block with
   * its own closing parenthesis, then ")". readCurves stops at the first line that begins with
   * ')', and readPoints consumes the nested block's ')' before the outer one is reached.
   */
  public static void writeCurve(String name, Outline c, PrintWriter pw)
  {
    pw.println(toKey(name)+" : (");
    List<CubicBezier> cps = c.getPoints();
    Iterator<CubicBezier> cpi = cps.iterator();
    while (cpi.hasNext())
    {
      CubicBezier cp = cpi.next();
      pw.println(cp.toString());
    }
    GridPointList gps = c.getProfile();
    if (gps != null)
    {
      writeGps(gps, pw);
    }
    pw.println(")");
  }

  /**
   * Written as a single line whose value is FinSet.toString.
   */
  public static void writeFins(FinSet fs, PrintWriter pw)
  {
    pw.println(toKey("fins")+" : "+fs.toString());
  }

  /**
   * Writes nothing at all for a null or empty list. The reader then sees no gps block and builds
   * the curve without grid points.
   */
  public static void writeGps(GridPointList gpsList, PrintWriter pw)
  {
    List gps = gpsList.getPoints();
    if (gps == null || gps.size()==0)
    {
      return;
    }
    pw.println("gps : (");
    Iterator pi = gps.iterator();
    while (pi.hasNext())
    {
      GridPoint pt = (GridPoint)pi.next();
      pw.println(pt.toString());
    }
    pw.println(")");

  }

  /**
   * Wraps every slice block in an outer "slices : (" ... ")" pair; readSlices ends at that outer
   * ')'.
   */
  public static void writeSlices(List slices, PrintWriter pw)
  {
    pw.println(toKey("slices")+" : (");
    Iterator si = slices.iterator();
    while (si.hasNext())
    {
      Slice slice = (Slice)si.next();
      writeSlice(slice, pw);
    }
    pw.println(")");

  }

  /**
   * The header line is "(", the slice key, x, xLimit and yLimit separated by spaces, as in "(p36
   * 12.0 3.0 4.0"; readSlice splits it into four tokens. Control points and an optional gps block
   * follow, and ")" closes the slice.
   */
  public static void writeSlice(Slice slice, PrintWriter pw)
  {
    pw.println("("+toKey("slice")+" "+slice.getX2()+" "+
                    slice.xLimit+" "+slice.yLimit);
    List cps = slice.getPoints();
    Iterator cpi = cps.iterator();
    while (cpi.hasNext())
    {
      CubicBezier cp = (CubicBezier)cpi.next();
      pw.println(cp.toString());
    }
    GridPointList gps = slice.getProfile();
    if (gps != null)
    {
      writeGps(gps, pw);
    }
    pw.println(")");
  }

  /**
   * Trimming first keeps leading whitespace from producing an empty first field.
   */
  public static String[] splitFields(String line)
  {
    return colonSpacePattern.split(line.trim());
  }

  /**
   * Returns null when the text has no bracketed part; otherwise parses each comma- or
   * space-separated token, so "[1.5, 2]" gives {1.5, 2.0}. A non-numeric token throws
   * NumberFormatException, which readBoardStream turns into BadBoardException.
   */
  public static double[] parseDoubles(String line)
  {
    double []retval = null;
    Matcher bm = bracketPattern.matcher(line);
    if (bm.find())
    {
      String []sdoubles = commaPattern.split(bm.group(1));
      retval = new double[sdoubles.length];
      for (int i=0;i<sdoubles.length;i++)
      {
        retval[i] =       Double.parseDouble(sdoubles[i]);
      }
    }
    return retval;
  }

  /**
   * Passes the parsed array straight to FinSet, including null when no brackets are found.
   */
  public static FinSet parseFins(String line)
  {
    double d[] = parseDoubles(line);
    return new FinSet(d);
  }

  /**
   * Takes the first six bracketed numbers as the point's values and the last two space-separated
   * words as its two flags; each flag is true only for the exact word "true". Fewer than six
   * numbers or fewer than two words raise ArrayIndexOutOfBoundsException, not BadBoardException.
   */
  public static CubicBezier parseCurvePoint(String line) throws BadBoardException
  {
    double d[] = parseDoubles(line);
    if (d == null)
      throw new BadBoardException("bad formatting of a curve point");
    // the last field carries the closing parenthesis: "(cp [..] true false)"
    String []fields = spacePattern.split(line.trim().replaceAll("\\)$", ""));
    int len = fields.length;
    return new CubicBezier(d[0], d[1], d[2], d[3], d[4], d[5],
                    fields[len-2].equals("true"),
                    fields[len-1].equals("true"));
  }

  /**
   * Consumes lines up to and including the first one that begins with ')', skipping blank lines. A
   * line whose first field is "gps" hands control to readPoints, which consumes the nested block,
   * so that block's ')' does not end the curve. End of input also ends the loop without an error.
   */
  public static void readCurves(BufferedReader br, List cpList, List pointList) throws BadBoardException, IOException
  {
    String line = br.readLine();
    while (line != null)
    {
      Matcher blm = blankLinePattern.matcher(line);
      if (!blm.matches())
      {
        // Blank lines were filtered out above, so the line has at least one character here.
        if (line.charAt(0) == ')')
          return;
        else
        {
          String [] fields = splitFields(line);
          if (fields[0].equals("gps"))
          {
            readPoints(br, pointList);
          }
          else
            cpList.add(parseCurvePoint(line));
        }
      }
      line = br.readLine();
    }
  }

  /**
   * Same loop as readCurves, for grid points: every non-blank line before one starting with ')' is
   * parsed with parsePoint and appended to pointList.
   */
  public static void readPoints(BufferedReader br, List pointList) throws IOException
  {
    String line = br.readLine();
    while (line != null)
    {
      Matcher blm = blankLinePattern.matcher(line);
      if (!blm.matches())
      {
        if (line.charAt(0) == ')')
          return;
        else
        {
          pointList.add(parsePoint(line));
        }
      }
      line = br.readLine();
    }
  }

  /**
   * Like readPoints, but builds and returns its own GridPointList; an unterminated block ends at
   * end of input with whatever points were read.
   */
  public static GridPointList readGps(BufferedReader br) throws IOException
  {
    List gpsPoints = new ArrayList();

    String line = br.readLine();
    while (line != null)
    {
      Matcher blm = blankLinePattern.matcher(line);
      if (!blm.matches())
      {
        if (line.charAt(0) == ')')
          break;
        else
        {
          gpsPoints.add(parsePoint(line));
        }
      }
      line = br.readLine();
    }
    return new GridPointList(gpsPoints);
  }

  /**
   * Uses the first two bracketed numbers as x and y. A line without brackets gives a null array,
   * so the indexing throws NullPointerException.
   */
  public static GridPoint parsePoint(String line)
  {
    double d[] = parseDoubles(line);
    return new GridPoint(new Point2D.Double(d[0], d[1]));
  }

  /**
   * Each non-blank line before the closing ')' is a slice header. readSlice reads that slice's
   * body up to its own ')' before this loop continues.
   */
  public static List readSlices(BufferedReader br) throws BadBoardException, IOException
  {
    ArrayList slices = new ArrayList();
    String line = br.readLine();
    while (line != null)
    {
      Matcher blm = blankLinePattern.matcher(line);
      if (!blm.matches())
      {
        if (line.charAt(0) == ')')
          break;
        else
        {
          slices.add(readSlice(line, br));
        }
      }
      line = br.readLine();
    }
    return slices;
  }

  /**
   * Scans a board file for the outline key and returns the first outline block as a Curve built
   * with boardLength and third argument 0, or null if there is none. Only lines with at least two
   * fields are checked, and a "p32 : (" line qualifies.
   */
  public static Curve readOutline(File f, double boardLength) throws BadBoardException, IOException
  {
    BufferedReader br = null;
    try
    {
      FileInputStream fis = new FileInputStream(f);
      BoardReader boardReader = openReader(fis);
      br = boardReader.getReader();
      String line = boardReader.getFirstLine();
      while (line != null)
      {
        String []fields = splitFields(line);
        if (fields.length >= 2)
        {
          if ("outline".equals(BoardFile.toName(fields[0])))
          {
            List cps = new ArrayList();
            List gps = new ArrayList();
            readCurves(br, cps, gps);
            if (gps.size() != 0)
              return new Curve(boardLength, cps, 0, gps);
            else
              return new Curve(boardLength, cps, 0);
          }
        }
        line = br.readLine();
      }
    }
    finally
    {
      if (br != null)
        br.close();
    }
    return null;
  }

  /**
   * Returns a two-element array with the top profile at index 0 and the bottom at index 1, each
   * built with third argument 1. A profile missing from the file leaves its slot null, and a
   * repeated key keeps the last block read.
   */
  public static Curve []readProfiles(File f, double boardLength) throws BadBoardException, IOException
  {
    Curve []retval = new Curve[2];
    BufferedReader br = null;
    try
    {
      FileInputStream fis = new FileInputStream(f);
      BoardReader boardReader = openReader(fis);
      br = boardReader.getReader();
      String line = boardReader.getFirstLine();
      while (line != null)
      {
        String []fields = splitFields(line);
        if (fields.length >= 2)
        {
          if ("topProfile".equals(BoardFile.toName(fields[0])))
          {
            List cps = new ArrayList();
            List gps = new ArrayList();
            readCurves(br, cps, gps);
            if (gps.size() != 0)
              retval[0] = new Curve(boardLength, cps, 1, gps);
            else
              retval[0] = new Curve(boardLength, cps, 1);
          }
          else if ("bottomProfile".equals(BoardFile.toName(fields[0])))
          {
            List cps = new ArrayList();
            List gps = new ArrayList();
            readCurves(br, cps, gps);
            if (gps.size() != 0)
              retval[1] = new Curve(boardLength, cps, 1, gps);
            else
              retval[1] = new Curve(boardLength, cps, 1);
          }
        }
        line = br.readLine();
      }
    }
    finally
    {
      if (br != null)
        br.close();
    }
    return retval;
  }

  /**
   * Expects the file's first line to be a slice header, as writeSliceFile produces. In a plain
   * file that first line includes the seven header characters already consumed.
   */
  public static Slice readSlice(File f) throws BadBoardException, IOException
  {
    BufferedReader br = null;
    try
    {
      FileInputStream fis = new FileInputStream(f);
      BoardReader boardReader = openReader(fis);
      br = boardReader.getReader();
      String firstLine = boardReader.getFirstLine();
      return readSlice(firstLine, br);
    }
    finally
    {
      if (br != null)
        br.close();
    }
  }

  /**
   * fields[0] is the "(" plus key token and fields[1] is the slice position. The body is read
   * before the limits are applied, and the limits are set only when the header has exactly four
   * tokens; otherwise the slice keeps the limits its constructor gives it.
   */
  public static Slice readSlice(String line, BufferedReader br) throws BadBoardException, IOException
  {
    String []fields = spacePattern.split(line);
    double x = Double.parseDouble(fields[1]);
    List cps = new ArrayList();
    List gps = new ArrayList();
    readCurves(br, cps, gps);
    Slice slice = null;
    if (gps.size() != 0)
      slice = new Slice(x, cps, gps);
    else
      slice = new Slice(x, cps);
    // optional x and y limits follow the slice position
    if (fields.length == 4)
    {
      slice.xLimit = Double.parseDouble(fields[2]);
      slice.yLimit = Double.parseDouble(fields[3]);
    }
    return slice;
  }

  /**
   * Bundles the reader, positioned after the first line, with that first line and the format
   * detected.
   */
  static class BoardReader
  {
    boolean plain;
    String header;
    BufferedReader reader;
    String firstLine;

    BoardReader(char []chars, BufferedReader reader, boolean plain) throws IOException
    {
      // For an encrypted file, header keeps only the seven test characters, and the first line
      // comes from the decrypted stream.
      this.header = new String(chars);
      this.reader = reader;
      this.plain = plain;
      // in a plain file the header chars already read are the start of the first line
      firstLine = this.reader.readLine();
      if (plain)
        firstLine = header+firstLine;
    }

    BufferedReader getReader() { return reader; }
    String getHeader() { return header; }
    boolean isPlain() { return plain; }
    String getFirstLine() { return firstLine; }

  }

  private static BoardReader openReader(InputStream is) throws IOException
  {
    return openReader(is, null);
  }

  /**
   * Reads seven raw bytes as characters and tests them with isPlainHeader. Plain input continues
   * as text from the eighth byte. Encrypted input reads two more bytes to form a nine-character
   * session name, such as "%BRD-1.02", skips three, and decrypts the rest. A non-null boardFile
   * replaces that name, so the caller's model key selects the session. End of stream reads as
   * (char)-1, which fails the '%' test and is treated as plain.
   */
  private static BoardReader openReader(InputStream is, String boardFile) throws IOException
  {
    char []headerChars = new char[7];
    for (int i=0;i<7;i++)
    {
      headerChars[i] = (char)is.read();
    }
    boolean isPlain = isPlainHeader(headerChars);
    if (isPlain)
    {
      return new BoardReader(headerChars, new BufferedReader(new InputStreamReader(is)), isPlain);
    }
    else
    {
      char []fullHeaderChars = new char[9];
      for (int i=0;i<7;i++)
      {
        fullHeaderChars[i] = headerChars[i];
      }
      fullHeaderChars[7] = (char)is.read();
      fullHeaderChars[8] = (char)is.read();
      // skip the rest of the clear-text header
      for (int i=0;i<3;i++)
      {
        is.read();
      }
      String playHeader = new String(fullHeaderChars);
      if (boardFile != null)
        playHeader = boardFile;
      // The default header's nine-character prefix and the full twelve-character header written by
      // openWriter are different session names, but neither starts with "%BRD-1.01", so both
      // derive the same password.
      CipherSession session = cipherFor(playHeader);
      initCipher(session, true);
      BufferedReader br = new BufferedReader(new InputStreamReader(new CipherInputStream(is, session.getCipher())));
      return new BoardReader(headerChars, br, isPlain);
    }

  }

  private static Board readBoardStream(InputStream is) throws BadBoardException, IOException
  {
    return readBoardStream(is, null);
  }

  /**
   * Synchronized on the class, so only one read at a time re-initialises a shared cached cipher.
   * Each line's key is translated by toName and dispatched by name: text fields are re-matched
   * with keyValuePattern to keep their spaces, numbers are parsed from fields[1], and curve or
   * slice keys hand the reader to the block readers, which return it positioned after the block.
   * Unknown keys are ignored.
   */
  private static synchronized Board readBoardStream(InputStream is, String boardFile) throws BadBoardException, IOException
  {
    BufferedReader br = null;
    try
    {
      BoardReader boardReader = null;
      if (boardFile == null)
        boardReader = openReader(is);
      else
        boardReader = openReader(is, boardFile);
      br = boardReader.getReader();

      Board b = new Board();
      // The model key is stored on the board only when the caller supplied a name.
      if (boardFile != null)
        b.setModelKey(boardFile);
      // a new Board already has default curves, so the file must bring its own three
      int curvesRead = 0;
      String line = boardReader.getFirstLine();
      while (line != null)
      {
        String []fields = splitFields(line);
        if (fields.length < 2)
        {
          // lines without a value are skipped
        }
        else
        {
          String key = BoardFile.toName(fields[0]);
          if ("checkSum".equals(key))
          {
             // Stored as read and checked by isChecksumValid after all lines are processed.
             b.setChecksum(fields[1]);
          }
          else if ("fins".equals(key))
          {
            // Only the first token after the key reaches parseDoubles; with no complete bracket
            // pair in it, the board gets an empty FinSet.
            double []vals = parseDoubles(fields[1]);
            if (vals == null)
              b.setFins(new FinSet());
            else
              b.setFins(new FinSet(vals));
          }
          else if ("length".equals(key))
          {
            // In a file written by writeBoardFields this comes before the curves, so b.getLength()
            // holds the file's length when each curve is built.
            b.setLength(Double.parseDouble(fields[1]), true);
          }
          else if ("curvLength".equals(key))
          {
            // the board computes this from its curves
          }
          else if ("thickness".equals(key))
          {
            // the board computes this from its curves
          }
          else if ("width".equals(key))
          {
            // the board computes this from its curves
          }
          else if ("noseRocker".equals(key))
          {
            // the board computes this from its curves
          }
          else if ("noseRockerOneFoot".equals(key))
          {
            // the board computes this from its curves
          }
          else if ("length".equals(key))
          {
            b.setLength(Double.parseDouble(fields[1]), true);
          }
          else if ("tailRocker".equals(key))
          {
            // the board computes this from its curves
          }
          else if ("tailRockerOneFoot".equals(key))
          {
          }
          else if ("version".equals(key))
          {
            // Text fields take the whole remainder of the line, so values containing spaces or
            // colons survive intact.
            Matcher um = keyValuePattern.matcher(line);
            if (um.matches())
              b.setVersion(um.group(1));
            else
              ShaperApp.logger.warning("match failed!!!");
          }
          else if ("name".equals(key))
          {
            Matcher um = keyValuePattern.matcher(line);
            if (um.matches())
              b.setName(um.group(1));
            else
              ShaperApp.logger.warning("match failed!!!");
          }
          else if ("author".equals(key))
          {
            Matcher um = keyValuePattern.matcher(line);
            if (um.matches())
              b.setAuthor(um.group(1));
            else
              ShaperApp.logger.warning("match failed!!!");
          }
          else if ("description".equals(key))
          {
            Matcher um = keyValuePattern.matcher(line);
            if (um.matches())
              b.setDescription(um.group(1));
            else
              ShaperApp.logger.warning("match failed!!!");
          }
          else if ("rider".equals(key))
          {
            Matcher um = keyValuePattern.matcher(line);
            if (um.matches())
              b.setRider(um.group(1));
            else
              ShaperApp.logger.warning("match failed!!!");
          }
          else if ("modelName".equals(key))
          {
            Matcher um = keyValuePattern.matcher(line);
            if (um.matches())
              b.setModelName(um.group(1));
            else
              ShaperApp.logger.warning("match failed!!!");
          }
          else if ("finType".equals(key))
          {
            Matcher um = keyValuePattern.matcher(line);
            if (um.matches())
              b.setFinType(um.group(1));
            else
              ShaperApp.logger.warning("match failed!!!");
          }
          else if ("comments".equals(key))
          {
            Matcher um = keyValuePattern.matcher(line);
            // Turns each backslash-n pair back into a line break, undoing the escaping done by
            // writeBoardFields.
            if (um.matches())
              b.setComments(um.group(1).replaceAll("\\\\n", "\n"));
            else
              ShaperApp.logger.warning("match failed!!!");
          }
          else if ("blankFile".equals(key))
          {
            Matcher um = keyValuePattern.matcher(line);
            if (um.matches())
              b.setBlankFile(um.group(1));
            else
              ShaperApp.logger.warning("match failed!!!");
          }
          else if ("machVersion".equals(key))
          {
            Matcher um = keyValuePattern.matcher(line);
            if (um.matches())
              b.setMachineVersion(um.group(1));
            else
              ShaperApp.logger.warning("match failed!!!");
          }
          else if ("machOutputFolder".equals(key))
          {
            Matcher um = keyValuePattern.matcher(line);
            if (um.matches())
              b.setMachineFolder(um.group(1));
            else
              ShaperApp.logger.warning("match failed!!!");
          }
          else if ("akubirdBoardID".equals(key))
          {
            // A malformed integer throws NumberFormatException, a subclass of
            // IllegalArgumentException, which the catch below turns into BadBoardException.
            b.setAkuBirdBoardId(Integer.parseInt(fields[1]));
          }
          else if ("akubirdModelID".equals(key))
          {
            b.setAkuBirdModelId(Integer.parseInt(fields[1]));
          }
          else if ("akubirdLastUpdate".equals(key))
          {
            b.setAkuBirdLastUpdate(Long.parseLong(fields[1]));
          }
          else if ("topCuts".equals(key))
          {
            b.setTopCuts(Integer.parseInt(fields[1]));
          }
          else if ("bottomCuts".equals(key))
          {
            b.setBottomCuts(Integer.parseInt(fields[1]));
          }
          else if ("railCuts".equals(key))
          {
            b.setRailCuts(Integer.parseInt(fields[1]));
          }
          else if ("cutterDiam".equals(key))
          {
            b.setCutterDiameter(Double.parseDouble(fields[1]));
          }
          else if ("cutterThickness".equals(key))
          {
            b.setCutterThickness(Double.parseDouble(fields[1]));
          }
          else if ("blankPivot".equals(key))
          {
            b.setBlankPivot(Double.parseDouble(fields[1]));
          }
          else if ("boardPivot".equals(key))
          {
            b.setBoardPivot(Double.parseDouble(fields[1]));
          }
          else if ("maxAngle".equals(key))
          {
            b.setMaxAngle(Double.parseDouble(fields[1]));
          }
          else if ("noseMargin".equals(key))
          {
            b.setNoseMargin(Double.parseDouble(fields[1]));
          }
          else if ("tailMargin".equals(key))
          {
            b.setTailMargin(Double.parseDouble(fields[1]));
          }
          else if ("noseLength".equals(key))
          {
            b.setNoseLength(Double.parseDouble(fields[1]));
          }
          else if ("tailLength".equals(key))
          {
            b.setTailLength(Double.parseDouble(fields[1]));
          }
          else if ("deltaXNose".equals(key))
          {
            b.setDeltaXNose(Double.parseDouble(fields[1]));
          }
          else if ("deltaXTail".equals(key))
          {
            b.setDeltaXTail(Double.parseDouble(fields[1]));
          }
          else if ("deltaXMiddle".equals(key))
          {
            b.setDeltaXMiddle(Double.parseDouble(fields[1]));
          }
          else if ("toTailSpeed".equals(key))
          {
            b.setToTailSpeed(Integer.parseInt(fields[1]));
          }
          else if ("stringerSpeed".equals(key))
          {
            b.setStringerSpeed(Integer.parseInt(fields[1]));
          }
          else if ("stringerSpeedBot".equals(key))
          {
            b.setStringerSpeedBot(Integer.parseInt(fields[1]));
          }
          else if ("regularSpeed".equals(key))
          {
            b.setRegularSpeed(Integer.parseInt(fields[1]));
          }
          else if ("railSpeed".equals(key))
          {
            b.setRailSpeed(Integer.parseInt(fields[1]));
          }
          else if ("topShoulderAngle".equals(key))
          {
            b.setTopShoulderAngle(Double.parseDouble(fields[1]));
          }
          else if ("botRailAngle".equals(key))
          {
            b.setBotRailAngle(Double.parseDouble(fields[1]));
          }
          else if ("railStartAngle".equals(key))
          {
            b.setRailStartAngle(Double.parseDouble(fields[1]));
          }
          else if ("topShoulderCuts".equals(key))
          {
            b.setTopShoulderCuts(Integer.parseInt(fields[1]));
          }
          else if ("botRailCuts".equals(key))
          {
            b.setBotRailCuts(Integer.parseInt(fields[1]));
          }
          else if ("strut1".equals(key))
          {
            b.setFirstStrut(parseDoubles(fields[1]));
          }
          else if ("strut2".equals(key))
          {
            b.setSecondStrut(parseDoubles(fields[1]));
          }
          else if ("cutterStartPos".equals(key))
          {
            b.setHomePosition(parseDoubles(fields[1]));
          }
          else if ("blankTailPos".equals(key))
          {
            b.setTailStop(parseDoubles(fields[1]));
          }
          else if ("boardStartPos".equals(key))
          {
            b.setBoardInBlank(parseDoubles(fields[1]));
          }
          else if ("showOriginalBoard".equals(key))
          {
            // Boolean.valueOf ignores case, and any other text gives false.
            b.setShowOriginalBoard(Boolean.valueOf(fields[1]));
          }
          else if ("noseAngelWings".equals(key))
          {
            b.setNoseAngelWings(Boolean.valueOf(fields[1]));
          }
          else if ("tailAngelWings".equals(key))
          {
            b.setTailAngelWings(Boolean.valueOf(fields[1]));
          }
          else if ("firstActuatorX".equals(key))
          {
            b.setFirstActuatorX(Double.parseDouble(fields[1]));
          }
          else if ("secondActuatorX".equals(key))
          {
            b.setSecondActuatorX(Double.parseDouble(fields[1]));
          }
          else if ("thirdActuatorX".equals(key))
          {
            b.setThirdActuatorX(Double.parseDouble(fields[1]));
          }
          else if ("doubleCutStringer".equals(key))
          {
            b.setDoubleCutStringer(Boolean.parseBoolean(fields[1]));
          }
          else if ("dblCutTopY".equals(key))
          {
            b.setDblCutTopY(Double.parseDouble(fields[1]));
          }
          else if ("dblCutTopZ".equals(key))
          {
            b.setDblCutTopZ(Double.parseDouble(fields[1]));
          }
          else if ("dblCutBotY".equals(key))
          {
            b.setDblCutBotY(Double.parseDouble(fields[1]));
          }
          else if ("dblCutBotZ".equals(key))
          {
            b.setDblCutBotZ(Double.parseDouble(fields[1]));
          }
          else if ("awAngle".equals(key))
          {
            b.setAngelWingAngle(Double.parseDouble(fields[1]));
          }
          else if ("awDist".equals(key))
          {
            b.setAngelWingDistance(Double.parseDouble(fields[1]));
          }
          else if ("botStringerExtraZ".equals(key))
          {
            b.setBotStringerExtraZ(Double.parseDouble(fields[1]));
          }
          else if ("safetyAngle".equals(key))
          {
            b.setSafetyAngle(Double.parseDouble(fields[1]));
          }
          else if ("useOldController".equals(key))
          {
          }
          else if ("outline".equals(key))
          {
            // Each curve section adds one to the count, so a repeated section also counts toward
            // the three required.
            curvesRead++;
            List cps = new ArrayList();
            List gps = new ArrayList();
            readCurves(br, cps, gps);
            if (gps.size() != 0)
              b.setOutline(new Curve(b.getLength(), cps, 0, gps));
            else
              b.setOutline(new Curve(b.getLength(), cps, 0));
          }
          else if ("bottomProfile".equals(key))
          {
            curvesRead++;
            List cps = new ArrayList();
            List gps = new ArrayList();
            readCurves(br, cps, gps);
            if (gps.size() != 0)
              b.setBottom(new Curve(b.getLength(), cps, 1, gps));
            else
              b.setBottom(new Curve(b.getLength(), cps, 1));

          }
          else if ("topProfile".equals(key))
          {
            curvesRead++;
            List cps = new ArrayList();
            List gps = new ArrayList();
            readCurves(br, cps, gps);
            if (gps.size() != 0)
              b.setDeck(new Curve(b.getLength(), cps, 1, gps));
            else
              b.setDeck(new Curve(b.getLength(), cps, 1));
          }
          else if ("slices".equals(key))
          {
            // readSlices consumes every slice block and the closing ')' of the slices section.
            b.setSlices(readSlices(br));
          }
          else if ("securityLevel".equals(key))
          {
            b.setSecurityLevel(Integer.parseInt(fields[1]));
          }
          else if ("currentUnits".equals(key))
          {
            // A value outside 0 to 7 matches no case and leaves the board's units unchanged.
            int init = Integer.parseInt(fields[1]);
            switch (init)
            {
              case 0:
                b.setCurrentUnits(LengthUnit.CM);
              break;
              case 1:
                b.setCurrentUnits(LengthUnit.MM);
              break;
              case 2:
                b.setCurrentUnits(LengthUnit.FT_IN);
              break;
              case 3:
                b.setCurrentUnits(LengthUnit.FT);
              break;
              case 4:
                b.setCurrentUnits(LengthUnit.IN);
              break;
              case 5:
                b.setCurrentUnits(LengthUnit.FT_IN_DEC);
              break;
              case 6:
                b.setCurrentUnits(LengthUnit.IN_DEC);
              break;
              case 7:
                b.setCurrentUnits(LengthUnit.FT_MM);
              break;
            }
          }
        }
        line = br.readLine();
      }
      // Checked after all lines are read, so all curves are in place; isValid is the board's own
      // consistency check.
      if (curvesRead < 3 || !b.isValid())
      {
        throw new BadBoardException("Invalid board");
      }
      if (!b.isChecksumValid())
      {
        throw new BadBoardException("Bad checksum");
      }
      // The board is recalculated from the file values, scaled from the stored length to the curve
      // length, recalculated again with that scaling, and then finishes loading.
      b.recalculate();
      b.setScaling(b.getLength(), b.getCurveLength());
      b.recalculate();
      b.finishLoading();
      b.isChecksumValid();
      return b;
    }
    catch (IllegalArgumentException iae)
    {
      // Any parse failure of this kind reaches the caller as BadBoardException, keeping the
      // original message.
      throw new BadBoardException("IllegalArgumentException: "+iae.getMessage());
    }
    finally
    {
      // Closing the reader also closes the caller's input stream beneath it.
      if (br != null)
        br.close();
    }

  }

  /**
   * Reads a board in either format, using the session name taken from the file's header.
   */
  public static Board readBoard(InputStream is) throws BadBoardException, IOException
  {
    return readBoardStream(is);
  }

  /**
   * boardFile overrides the session name taken from the header; pass the same model name that was
   * given to writeBoard.
   */
  public static Board readBoard(InputStream is, String boardFile) throws BadBoardException, IOException
  {
    return readBoardStream(is, boardFile);
  }

  public static Board readBoardByPath(String path) throws BadBoardException, IOException
  {
    File f = new File(path);
    return readBoardFile(f);
  }

  /**
   * Returns null instead of throwing; every exception is logged and its stack trace printed.
   */
  public static Board readBoardQuietly(File file)
  {
    Board b = null;
    try
    {
      b = readBoardFile(file);
    }
    catch (Exception e)
    {
      ShaperApp.logError(e);
      e.printStackTrace();
    }
    return b;
  }

  /**
   * finishLoading is called here a second time after readBoardStream's own call. The stream is
   * closed both by the reader inside and by the finally block here.
   */
  public static Board readBoardFile(File file) throws BadBoardException, IOException
  {
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(file);
      Board b = readBoardStream(fis);
      b.finishLoading();
      return b;
    }
    finally
    {
      if (fis != null)
        fis.close();
    }
  }

  /**
   * Rewrites the board given as the first argument, or a default path, as a plain file alongside
   * it. The last four characters of the path are replaced, so "board.brd" becomes
   * "boardOldFormat.brd".
   */
  public static void main(String[] args) throws BadBoardException, IOException
  {
    File f = null;
    if (args.length != 0)
    {
      f = new File(args[0]);
    }
    else
    {
      f = new File("/tmp/66tt.brd");
    }
    String path = f.getCanonicalPath();
    File outFile = new File(path.substring(0, path.length() - 4) + "OldFormat.brd");

    Board b = readBoardFile(f);
    writeBoard(b, outFile);
  }

  /**
   * Holds a cipher, its key and the name it was built for. The Cipher inside is mutable and shared
   * by every stream that uses this session, so initCipher must run before each use.
   */
  static class CipherSession
  {
    private Cipher cipher;
    private SecretKey key;
    private String name;

    CipherSession(Cipher cipher, SecretKey key, String name)
    {
      this.cipher = cipher;
      this.key = key;
      this.name = name;
    }

    SecretKey getKey() { return key; }
    Cipher getCipher() { return cipher; }
    String getName() { return name; }
  }
}
