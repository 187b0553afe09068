package com.lanrilor.bizlib.command.handler;

import android.content.Context;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.sdk.LanriLorSDKServiceIntentHelper;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.LanriLorLog;

/**
 * Class defining Break MDM Command Handler
 * Handles break MDM command type
 */
public class BreakMdmCommandHandler  extends CommandHandler {
  private final String tag = "SdkBreakMdmHandler";
  private Context context;

  /**
   * Constructor
   *
   * @param context of the application
   * @param next the next handler in the chain
   */
  public BreakMdmCommandHandler(Context context, CommandHandler next) {
    super(next);
    this.context = context;
  }

  /**
   * Execute the command type and other information
   *
   * @param  type command type
   * @param  xml notification of command
   * @return status
   */
  public CommandStatusType execute(CommandType type, String xml) {
    CommandStatusType status;

    // Check if the command type is break MDM
    if (type == CommandType.BREAK_MDM) {
      LanriLorLog.warn(tag, "Executing Break MDM: Clearing app data");
      // Clearing app data is started before SUCCESS is returned, so SUCCESS means the request was
      // issued, not that clearing has finished.
      new LanriLorSDKServiceIntentHelper(context).clearAppData(ClearReasonCode.BREAK_MDM_COMMAND);
      status = CommandStatusType.SUCCESS;
    } else {
      // In CommandProcessor this handler is last in the chain, so anything reaching here unmatched
      // comes back as FAILURE.
      status = forwardToNext(type, xml);
    }

    return status;
  }
}
