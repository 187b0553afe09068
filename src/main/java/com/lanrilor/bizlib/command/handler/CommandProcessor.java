package com.lanrilor.bizlib.command.handler;

import android.content.Context;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;

/**
 * Class defining the Command Processor
 * Passes commands through the handler chain
 */
public class CommandProcessor extends DelegatingCommandHandler {
  private static final String TAG = "SdkCommandProcessor";

  /**
   * Constructor
   *
   * @param context of the application
   */
  public CommandProcessor(Context context) {
    // The chain order is message handler first, then break MDM, then end of chain. Types handled
    // by neither come back as FAILURE.
    super(new MessageCommandHandler(new BreakMdmCommandHandler(context, null), context));
  }

  /**
   * Creates a new command processor
   */
  public static synchronized CommandProcessor getInstance(Context context) {
    return new CommandProcessor(context);
  }

  /**
   * Passes the command to the handler chain
   */
  public CommandStatusType execute(CommandType ct, String xml) {
    // The string is built but never used; ct must not be null or this line throws.
    String msg = "Command received: " + ct.toString();

    return super.execute(ct, xml);
  }
}
