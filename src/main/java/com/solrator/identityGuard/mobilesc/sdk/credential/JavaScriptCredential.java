/*
 * Drives a JavaScript smart-card page inside an Android WebView and turns its asynchronous script
 * calls into blocking Java calls. Each operation clears its result field (toolkitResult,
 * transceiveResult or resetResult) and posts a task to the main-looper Handler that runs a
 * "javascript:" URL or script. It then waits on this object's monitor until another thread sets
 * that field and notifies. Setup uses the same wait, on pageLoaded, first for the page and then
 * for the card state. handleEncodeCommand works in the other direction: it parses colon-separated
 * text commands, sends APDUs through transceiveToolkit and builds colon-separated hex replies.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.solrator.identityGuard.mobilesc.sdk.SdkInitState;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.CryptoInitializer;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.ByteArrays;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptCredential
{
  // Results are filled in by the JavaScript bridge; callers wait on this object until they are set.
  byte[] transceiveResult;
  /**
   * Shared by every SmartcardToolkit operation; null means the current call is still pending, so
   * only one such call should be in flight at a time.
   */
  String toolkitResult;
  /**
   * Completion marker for both reset and disconnectAndReset; only its null/non-null state is read
   * here.
   */
  String resetResult;
  /**
   * Set by loadCredential, either directly or through LoadPageTask; with the public one-argument
   * constructor it stays null until loadCredential runs.
   */
  WebView webView;
  /**
   * Reused for two phases, page load and card-state load, and cleared before each so a leftover
   * true cannot end a later wait early.
   */
  AtomicBoolean pageLoaded = new AtomicBoolean();
  /**
   * Registered in the WebView under the name "Android" and keeps the current card (read by
   * disconnectAndReset).
   */
  JsBridge jsInterface;
  /**
   * Bound to the main looper, so posted tasks run in posting order on the main thread, where the
   * WebView is used.
   */
  Handler mainHandler;
  
  /**
   * Holds the page-backed credential shared by all getInstance callers.
   */
  private static JavaScriptCredential instance;
  
  /**
   * The first call builds the WebView and loads the page with the given Context. Later calls keep
   * that WebView, ignore the new Context and only reload the card state. Every call then re-posts
   * the FIPS setting and the connection type.
   */
  public static JavaScriptCredential getInstance(Context context, VirtualSmartCard card)
  {
    if (instance == null) {
      instance = new JavaScriptCredential(context, card);
    } else {
      instance.loadScript(card);
    }
    instance.syncFipsMode();
    instance.applyConnectionType();
    return instance;
  }
  
  /**
   * Runs the one-time crypto setup guarded by the SdkInitState flag. It then blocks inside
   * loadCredential until both the page and the card state are loaded.
   */
  private JavaScriptCredential(Context context, VirtualSmartCard card)
  {
    SdkInitState state = SdkInitState.getInstance();
    if (!state.isInitialized())
    {
      CryptoInitializer.initialize();
      state.setInitialized(true);
    }
    mainHandler = new Handler(Looper.getMainLooper());
    jsInterface = new JsBridge(this);
    loadCredential(card, context);
  }
  
  /**
   * Does the same one-time crypto setup but loads no page. loadCredential must be called before
   * any operation that touches webView.
   */
  public JavaScriptCredential(Context context)
  {
    SdkInitState state = SdkInitState.getInstance();
    if (!state.isInitialized())
    {
      CryptoInitializer.initialize();
      state.setInitialized(true);
    }
    mainHandler = new Handler(Looper.getMainLooper());
    jsInterface = new JsBridge(this);
  }
  
  /**
   * Appends each entry as hex followed by ':'; a null entry adds only ':'. Two responses A and B
   * give "RESPONSE_APDU_AGGREGATED:A:B:", and the result always ends with ':'.
   */
  private String formatWithHexList(String cmd, List<byte[]> data)
  {
    String result = cmd + ":";
    for (byte[] b : data) {
      if (b != null) {
        result = result + ByteArrays.toHex(b, false, 0) + ":";
      } else {
        result = result + ":";
      }
    }
    return result;
  }
  
  /**
   * For example "OK" with null data gives "OK::", and "X" with one byte gives "X:<two hex
   * digits>:".
   */
  private String formatWithHex(String cmd, byte[] data)
  {
    String result = cmd + ":";
    if (data != null) {
      result = result + ByteArrays.toHex(data, false, 0) + ":";
    } else {
      result = result + ":";
    }
    return result;
  }
  
  /**
   * Reloads only the card state into the already-loaded page, then waits for the flag to be set
   * again. An interrupt stops the wait without further error.
   */
  private void loadScript(VirtualSmartCard card)
  {
    pageLoaded.set(false);
    jsInterface.loadState(card, true);
    synchronized (this)
    {
      while (!pageLoaded.get()) {
        try
        {
          SdkLog.info("JavaScriptSC", "Waiting for JavaScript code to run");
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "Waiting for JavaScript code to run was interrupted!");
          break;
        }
      }
    }
  }
  
  /**
   * Logs only the start of the command's hex text, not the full APDU, then forwards it through the
   * toolkit transceive path and blocks for the response.
   */
  private byte[] transmitApdu(byte[] apdu)
  {
    String stringCode = ApduUtil.toHexString(apdu);
    String trimmedStringCode;
    // Only the APDU header is logged
    if (apdu.length > 4)
    {
      trimmedStringCode = stringCode.substring(0, 10);
    }
    else
    {
      if (apdu.length <= 0)
      {
        trimmedStringCode = "";
      }
      else
      {
        trimmedStringCode = stringCode.substring(0, 8);
      }
    }
    SdkLog.info("JavaScriptSC", "Received APDU command: " + trimmedStringCode);
    return transceiveToolkit(apdu);
  }
  
  /**
   * Returns the text before the first colon. "COMMAND_APDU:00A4:" gives "COMMAND_APDU", "CONNECT"
   * (no colon) is returned whole, and ":00A4" throws.
   */
  private String getEncodeCommand(String encodedCommand)
    throws Exception
  {
    int firstSeparatorIdx = encodedCommand.indexOf(":");
    if (firstSeparatorIdx == -1) {
      return encodedCommand;
    }
    if (firstSeparatorIdx == 0) {
      throw new Exception("No encode command found.");
    }
    return encodedCommand.substring(0, firstSeparatorIdx);
  }
  
  /**
   * Returns only the text between the first and second colon. "COMMAND_APDU:00A40400:" gives
   * "00A40400", and no colon gives "". In "A:B:C" the remainder ":C" is logged and dropped; a
   * single trailing colon is not logged.
   */
  private String getEncodeArgument(String encodedCommand)
  {
    int firstSeparatorIdx = encodedCommand.indexOf(":");
    if (firstSeparatorIdx == -1) {
      return "";
    }
    if ((firstSeparatorIdx > 0) && (encodedCommand.length() == firstSeparatorIdx)) {
      return "";
    }
    int nextSeparatorIdx = encodedCommand.indexOf(":", firstSeparatorIdx + 1);
    String binaryArgument;
    if (nextSeparatorIdx == -1)
    {
      binaryArgument = encodedCommand.substring(firstSeparatorIdx + 1);
    }
    else
    {
      binaryArgument = encodedCommand.substring(firstSeparatorIdx + 1, nextSeparatorIdx);
      if (nextSeparatorIdx < encodedCommand.length() - 1)
      {
        String remainingStuff = encodedCommand.substring(nextSeparatorIdx);
        SdkLog.info("JavaScriptSC", "Garbage data: " + remainingStuff);
      }
    }
    return binaryArgument;
  }
  
  /**
   * Reads the SDK-wide FIPS setting and posts it without waiting. Because the Handler keeps order,
   * it takes effect before any operation posted afterwards.
   */
  private void syncFipsMode()
  {
    boolean fipsEnabled = SmartCredentialSDK.isFips140Compliant();
    SdkLog.info("JavaScriptSC", fipsEnabled ? "Enabling FIPS mode." : "Disabling FIPS mode.");
    mainHandler.post(new FipsModeTask(this, fipsEnabled));
  }
  
  /**
   * Splitting drops trailing empty strings, so "CMD:A:B:" gives ["A", "B"] and "CMD:" gives an
   * empty array. Empty middle entries survive, so "CMD:A::B" gives ["A", "", "B"]. No colon also
   * yields an empty array.
   */
  private String[] getEncodeArguments(String encodedCommand)
  {
    List<String> encodeArguments = new ArrayList();
    String[] splitCommand;
    
    
    int firstSeparatorIdx = encodedCommand.indexOf(":");
    if (firstSeparatorIdx == -1)
    {
      splitCommand = (String[])encodeArguments.toArray(new String[0]);
    }
    else if ((firstSeparatorIdx > 0) && (encodedCommand.length() == firstSeparatorIdx))
    {
      splitCommand = (String[])encodeArguments.toArray(new String[0]);
    }
    else
    {
      String[] parts = encodedCommand.split(":");
      for (int i = 1; i < parts.length; i++) {
        encodeArguments.add(parts[i]);
      }
      splitCommand = (String[])encodeArguments.toArray(new String[0]);
    }
    return splitCommand;
  }
  
  /**
   * The value is spliced unquoted into script text, so only hex digits, x/X, brackets, commas and
   * whitespace pass. "[0x5f, 0xc1, 0x05]" passes, while "0x9a);" throws IllegalArgumentException.
   * A null input is returned as null and is later concatenated as the text "null".
   */
  private static String toJsByteLiteral(String value)
  {
    if (value == null) {
      return null;
    }
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if ((Character.digit(c, 16) == -1) && (c != 'x') && (c != 'X') && (c != '[') && (c != ']') && (c != ',') && (!Character.isWhitespace(c))) {
        throw new IllegalArgumentException("Invalid numeric literal: " + value);
      }
    }
    return value;
  }
  
  /**
   * Expects an even-length string of hex digits, high nibble first, so "0A1F" becomes {0x0A,
   * 0x1F}.
   */
  private byte[] hexToBytes(String s)
  {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[(i / 2)] = ((byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16)));
    }
    return data;
  }
  
  /**
   * The PIN is escaped for '"' before it goes inside a JSON string literal. toolkitResult is
   * cleared before posting so a value left by an earlier call cannot end this wait. If
   * interrupted, it returns whatever toolkitResult holds at that moment, possibly null.
   */
  public String verifyPin(String pin)
  {
    SdkLog.info("JavaScriptSC", "Begin verify PIN.");
    String escapedPin = ApduUtil.escape(pin, '"');
    toolkitResult = null;
    String command = "{\"pin\": \"" + escapedPin + "\"}";
    final String url = "javascript:SmartcardToolkit.verifyPin(" + command + ")";
    mainHandler.post(new VerifyPinTask(this, url));
    synchronized (this)
    {
      while (toolkitResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The verify PIN call was interrupted.");
          break;
        }
      }
    }
    return toolkitResult;
  }
  
  /**
   * Sends a fixed pinType of 0x80 with the escaped current and new PINs, then waits on
   * toolkitResult like verifyPin.
   */
  public String changePin(String currentPin, String newPin)
  {
    String currentEscapedPin = ApduUtil.escape(currentPin, '"');
    String newEscapedPin = ApduUtil.escape(newPin, '"');
    toolkitResult = null;
    final String url = "javascript:SmartcardToolkit.changePin({\"pin\": \"" + currentEscapedPin + "\", \"pinType\": 0x80, " + "\"newPin\": \"" + newEscapedPin + "\"})";
    mainHandler.post(new ChangePinTask(this, url));
    synchronized (this)
    {
      while (toolkitResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The change PIN call was interrupted.");
          break;
        }
      }
    }
    return toolkitResult;
  }
  
  /**
   * Sends the bytes as a JSON array with the hash algorithm quoted by JSONObject.quote. The key
   * reference and data tag are fixed literals.
   */
  public String signData(byte[] input, String hashAlgorithm)
  {
    toolkitResult = null;
    String command = "{\"data\": " + ApduUtil.toJsonArray(input) + ", \"hashAlg\": " + JSONObject.quote(hashAlgorithm) + ", \"keyReference\": 0x9a, \"dataTag\": [0x5f, 0xc1, 0x05]}";
    final String url = "javascript:SmartcardToolkit.signData(" + command + ")";
    mainHandler.post(new SignDataTask(this, url));
    synchronized (this)
    {
      while (toolkitResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The sign data call was interrupted.");
          break;
        }
      }
    }
    return toolkitResult;
  }
  
  /**
   * keyReference and dataTag are inserted as raw script literals after the character check, for
   * example "0x9a" and "[0x5f, 0xc1, 0x05]". A rejected value throws before anything is posted or
   * toolkitResult is waited on.
   */
  public String signDataWithTag(byte[] input, String hashAlgorithm, String keyReference, String dataTag)
  {
    toolkitResult = null;
    String command = "{\"data\": " + ApduUtil.toJsonArray(input) + ", \"hashAlg\": " + JSONObject.quote(hashAlgorithm) + ", \"keyReference\":" 
      + toJsByteLiteral(keyReference) + ", \"dataTag\":" + toJsByteLiteral(dataTag) + "}";
    final String url = "javascript:SmartcardToolkit.signData(" + command + ")";
    mainHandler.post(new SignDataWithTagTask(this, url));
    synchronized (this)
    {
      while (toolkitResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The sign data call was interrupted.");
          break;
        }
      }
    }
    return toolkitResult;
  }
  
  /**
   * A null or empty setting leaves the page's current connection type untouched. The task is
   * posted without waiting.
   */
  public void applyConnectionType()
  {
    String connectionType = SmartCredentialSDK.getConnectionType();
    if ((connectionType == null) || (connectionType.equals(""))) {
      return;
    }
    SdkLog.info("JavaScriptSC", "Connection Type set to:" + connectionType);
    mainHandler.post(new SetConnectionTypeTask(this, connectionType));
  }
  
  /**
   * Works in two phases: load the page and wait for pageLoaded, then clear the flag, ask the
   * bridge to load the card state and wait again. An interrupt in the first phase returns without
   * loading the card state; in the second phase it only ends the wait.
   */
  public void loadCredential(VirtualSmartCard card, Context context)
  {
    SdkLog.info("JavaScriptSC", "Loading credential: file:///android_asset/www/" + "androidsc.html");
    // The WebView has to be created on the main thread
    if (Looper.getMainLooper().getThread() == Thread.currentThread())
    {
      SdkLog.info("JavaScriptSC", "Loading URL directly on main event thread");
      webView = new CardPageWebView(context);
      webView.setWebChromeClient(new CredentialChromeClient(this));
      webView.getSettings().setJavaScriptEnabled(true);
      // The bridge is added before loadUrl because an added interface only becomes visible to
      // pages loaded after the call.
      webView.addJavascriptInterface(jsInterface, "Android");
      webView.loadUrl("file:///android_asset/www/androidsc.html");
    }
    else
    {
      // Off the main thread, LoadPageTask does the WebView setup on the main looper instead.
      mainHandler.post(new LoadPageTask(this, context));
    }
    synchronized (this)
    {
      while (!pageLoaded.get()) {
        try
        {
          SdkLog.info("JavaScriptSC", "Waiting for page to be loaded");
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "Waiting for page to be loaded was interrupted!");
          return;
        }
      }
    }
    SdkLog.info("JavaScriptSC", "About to initialize the JS interface.");
    // Clears the page-load signal so the next wait ends only when the card state has been loaded.
    pageLoaded.set(false);
    jsInterface.loadState(card, false);
    synchronized (this)
    {
      while (!pageLoaded.get()) {
        try
        {
          SdkLog.info("JavaScriptSC", "Waiting for JavaScript code to run");
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "Waiting for JavaScript code to run was interrupted!");
          break;
        }
      }
    }
  }
  
  /**
   * Runs without waiting for a result. JSONObject serialises the flag, so the script receives
   * {"isAuthenticated":true} or false. A JSONException is only printed.
   */
  public void setAuthenticatedPin(boolean isAuthenticated)
  {
    JSONObject authenticatedParam = new JSONObject();
    try
    {
      authenticatedParam.put("isAuthenticated", isAuthenticated);
      jsInterface.evaluateScript("SmartcardToolkit.setAuthenticatedPIN( " + authenticatedParam + ")");
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Sends the APDU as a script array without the "toolkit" argument that transceiveToolkit adds,
   * and blocks until transceiveResult is set.
   */
  public byte[] transceive(byte[] cApdu)
  {
    transceiveResult = null;
    final String url = "javascript:EntrustSC.transceive(" + ApduUtil.toJsArray(cApdu) + ")";
    mainHandler.post(new LoadUrlTask(this, url));
    synchronized (this)
    {
      while (transceiveResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The transceive call was interrupted!");
          break;
        }
      }
    }
    return transceiveResult;
  }
  
  /**
   * Same flow as verifyPin, but adds pinType as the string "0x00" rather than a number.
   */
  public String verifyGlobalPin(String pin)
  {
    SdkLog.info("JavaScriptSC", "Begin verify global PIN.");
    String escapedPin = ApduUtil.escape(pin, '"');
    toolkitResult = null;
    String command = "{\"pin\": \"" + escapedPin + "\", \"pinType\":\"0x00\"}";
    final String url = "javascript:SmartcardToolkit.verifyPin(" + command + ")";
    mainHandler.post(new VerifyGlobalPinTask(this, url));
    synchronized (this)
    {
      while (toolkitResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The verify global PIN call was interrupted.");
          break;
        }
      }
    }
    return toolkitResult;
  }
  
  /**
   * An interrupt is logged and the loop keeps waiting, so this returns only once toolkitResult has
   * been set.
   */
  public String unblockPinChallenge()
  {
    toolkitResult = null;
    mainHandler.post(new UnblockPinChallengeTask(this));
    synchronized (this)
    {
      while (toolkitResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The unblock PIN challenge call was interrupted.");
        }
      }
    }
    return toolkitResult;
  }
  
  /**
   * The response is quoted with JSONObject.quote and the new PIN is escaped for '"'. As in
   * unblockPinChallenge, interrupts do not end the wait.
   */
  public String respondToUnblockPin(String response, String newPin)
  {
    String escapedNewPin = ApduUtil.escape(newPin, '"');
    toolkitResult = null;
    String command = "{\"response\": " + JSONObject.quote(response) + ", " + "\"newPin\": \"" + escapedNewPin + "\"}";
    final String url = "javascript:SmartcardToolkit.unblockPinResponse(" + command + ")";
    mainHandler.post(new UnblockPinResponseTask(this, url));
    synchronized (this)
    {
      while (toolkitResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The unblock PIN response call was interrupted.");
        }
      }
    }
    return toolkitResult;
  }
  
  /**
   * Like signData but sends a precomputed hash to signHash, with the same fixed key reference and
   * data tag. The URL is loaded by an inline Runnable on the main thread.
   */
  public String signHash(byte[] inputHash, String hashAlgorithm)
  {
    toolkitResult = null;
    String command = "{\"hash\": " + ApduUtil.toJsonArray(inputHash) + ", \"hashAlg\": " + JSONObject.quote(hashAlgorithm) + ", \"keyReference\": 0x9a, \"dataTag\": [0x5f, 0xc1, 0x05]" + "}";
    final String url = "javascript:SmartcardToolkit.signHash(" + command + ")";
    mainHandler.post(new Runnable()
    {
      public void run()
      {
        webView.loadUrl(url);
      }
    });
    synchronized (this)
    {
      while (toolkitResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The sign hash call was interrupted.");
          break;
        }
      }
    }
    return toolkitResult;
  }
  
  /**
   * Returns nothing; it only blocks until resetResult becomes non-null or the wait is interrupted.
   */
  public void reset()
  {
    resetResult = null;
    mainHandler.post(new ResetCardTask(this));
    synchronized (this)
    {
      while (resetResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The reset call was interrupted!");
          break;
        }
      }
    }
  }
  
  /**
   * Passes "toolkit" as a second script argument and waits on transceiveResult, which transceive
   * also uses. This is the path every encode-command APDU takes.
   */
  public byte[] transceiveToolkit(byte[] cApdu)
  {
    transceiveResult = null;
    final String url = "javascript:EntrustSC.transceive(" + ApduUtil.toJsArray(cApdu) + ", \"" + "toolkit" + "\"" + ")";
    mainHandler.post(new LoadScriptTask(this, url));
    synchronized (this)
    {
      while (transceiveResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The transceive call was interrupted!");
          break;
        }
      }
    }
    return transceiveResult;
  }
  
  /**
   * Dispatches on the command name, ignoring case. For example "COMMAND_APDU:00A40400:" sends
   * those four bytes and replies "RESPONSE_APDU:<response hex>:". It returns null for
   * ABORT_ENCODING, for blank commands and for unknown commands.
   */
  public String handleEncodeCommand(String encodedCommand)
    throws Exception
  {
    String encodeCommand = getEncodeCommand(encodedCommand);
    SdkLog.info("JavaScriptSC", "Received encode command = " + encodeCommand);
    if (encodeCommand == null) {
      return null;
    }
    String[] encodeArguments = { "" };
    if (encodeCommand.equalsIgnoreCase("COMMAND_APDU_AGGREGATED"))
    {
      encodeArguments = getEncodeArguments(encodedCommand);
      SdkLog.info("JavaScriptSC", "Received aggregated encode command = " + encodeCommand + " with " + encodeArguments.length + " APDUs.");
    }
    else
    {
      encodeArguments[0] = getEncodeArgument(encodedCommand);
    }
    // Decoded for every command but used only by COMMAND_APDU; the aggregated branch decodes each
    // entry itself.
    byte[] binaryArgument = ByteArrays.fromHex(encodeArguments[0]);
    if (encodeCommand.equalsIgnoreCase("COMMAND_APDU"))
    {
      return formatWithHex("RESPONSE_APDU", transmitApdu(binaryArgument));
    }
    if (encodeCommand.equalsIgnoreCase("COMMAND_APDU_AGGREGATED"))
    {
      List<byte[]> responses = new ArrayList();
      // Stop at the first APDU whose response is not successful
      for (int index = 0; index < encodeArguments.length; index++)
      {
        String apdu = encodeArguments[index];
        SdkLog.debug("JavaScriptSC", "Index " + index + " encoded: " + apdu);
        byte[] response = transmitApdu(ByteArrays.fromHex(apdu));
        // The failing response is added before stopping, so the reply ends with it. With three
        // APDUs where the second fails, the reply holds two entries and the third is never sent.
        responses.add(response);
        if (!ApduUtil.isSuccessResponse(response)) {
          break;
        }
      }
      return formatWithHexList("RESPONSE_APDU_AGGREGATED", responses);
    }
    if (encodeCommand.equalsIgnoreCase("ABORT_ENCODING")) {
      return null;
    }
    if (encodeCommand.equalsIgnoreCase("CONNECT"))
    {
      return formatWithHex("OK", null);
    }
    if (encodeCommand.equalsIgnoreCase("DISCONNECT"))
    {
      return formatWithHex("OK", null);
    }
    if (encodeCommand.equalsIgnoreCase("DISCONNECT_AND_RESET"))
    {
      // Blocks until the reset completes before replying OK.
      disconnectAndReset();
      return formatWithHex("OK", null);
    }
    if (encodeCommand.equalsIgnoreCase("BEGIN_EXCLUSIVE"))
    {
      return formatWithHex("OK", null);
    }
    if (encodeCommand.equalsIgnoreCase("END_EXCLUSIVE"))
    {
      return formatWithHex("OK", null);
    }
    if (encodeCommand.equalsIgnoreCase("GET_ATR"))
    {
      // A fixed ATR is returned, not one read from a card.
      return formatWithHex("GET_ATR_RSP", hexToBytes("3BFF1300008131FE4580F9A0000003080000100053454E5429"));
    }
    if (encodeCommand.equalsIgnoreCase("GET_PROTOCOL"))
    {
      // The protocol is reported as the text "*", sent as the hex of its bytes.
      return formatWithHex("GET_PROTOCOL_RSP", "*".getBytes());
    }
    if (encodeCommand.equalsIgnoreCase("OPEN_LOGICAL_CHANNEL"))
    {
      // Replies "ERROR:<hex of the message text>:" instead of opening a channel.
      return formatWithHex("ERROR", "Logical channels not supported.".getBytes());
    }
    if (encodeCommand.equalsIgnoreCase("CLOSE_CHANNEL"))
    {
      return formatWithHex("OK", null);
    }
    if (encodeCommand.equalsIgnoreCase("GET_CHANNEL_NUMBER"))
    {
      return formatWithHex("GET_CHANNEL_NUMBER_RSP", "0".getBytes());
    }
    // Blank commands return null quietly; any other unknown name is logged as an error first.
    if ((encodeCommand.trim().equals("")) && (encodeCommand.trim().length() == 0)) {
      return null;
    }
    SdkLog.error("JavaScriptSC", "Bad encode command: " + encodeCommand);
    return null;
  }
  
  /**
   * Sends the challenge as a quoted JSON string with the same fixed key reference and data tag as
   * signData.
   */
  public String authenticate(String challenge, String hashAlgorithm)
  {
    toolkitResult = null;
    String command = "{\"challenge\": " + JSONObject.quote(challenge) + ", \"hashAlg\": " + JSONObject.quote(hashAlgorithm) + ", \"keyReference\": 0x9a, \"dataTag\": [0x5f, 0xc1, 0x05]" + "}";
    final String url = "javascript:SmartcardToolkit.authenticate(" + command + ")";
    mainHandler.post(new AuthenticateTask(this, url));
    synchronized (this)
    {
      while (toolkitResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The authenticate call was interrupted.");
          break;
        }
      }
    }
    return toolkitResult;
  }
  
  /**
   * Does nothing when the bridge holds no card. Otherwise it posts the toolkit reset and waits on
   * resetResult, which reset also uses.
   */
  public void disconnectAndReset()
  {
    if (jsInterface.card == null) {
      return;
    }
    resetResult = null;
    mainHandler.post(new ResetToolkitCardTask(this));
    synchronized (this)
    {
      while (resetResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The reset call was interrupted!");
          break;
        }
      }
    }
  }
  
  /**
   * Takes no arguments and posts SelectPivTask. It returns the script's result, or whatever
   * toolkitResult holds if the wait is interrupted.
   */
  public String selectPiv()
  {
    toolkitResult = null;
    mainHandler.post(new SelectPivTask(this));
    synchronized (this)
    {
      while (toolkitResult == null) {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          SdkLog.warn("JavaScriptSC", "The select PIV call was interrupted.");
          break;
        }
      }
    }
    return toolkitResult;
  }
}
