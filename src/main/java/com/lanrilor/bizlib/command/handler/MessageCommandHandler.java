package com.lanrilor.bizlib.command.handler;

import android.content.Context;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.util.LanriLorLog;
import app.push.PushListener;

import org.xml.sax.SAXException;

/**
 * Class defining Message Command Handler
 * Handles send message command type
 */
public class MessageCommandHandler extends CommandHandler {
  private static final String TAG = "SdkMessageHandler";
  private Context context;

  /**
   * Constructor
   *
   * @param next the next message handler
   * @param context of the application
   */
  public MessageCommandHandler(CommandHandler next, Context context) {
    super(next);
    // The application context is kept so that it can be checked for PushListener. This also avoids
    // holding an activity.
    this.context = context.getApplicationContext();
  }

  /**
   * Delivers a push message
   *
   * @param  xml message
   * @throws SAXException
   */
  private void deliverPushMessage(String xml) throws SAXException {
    PushMessageXmlParser parser = new PushMessageXmlParser(xml);
    parser.parse();
    String message = parser.getMessage();

    // Without a PushListener application the message is parsed and then dropped, yet execute still
    // reports SUCCESS.
    if (context instanceof PushListener) {
      ((PushListener) context).onMessage(message);
    }
    else
      LanriLorLog.error(TAG, "Application class must implement PushNotificationContext to receive push notifications");
  }

  /**
   * Execute commands
   *
   * @param  type command type
   * @param  xml notification of message
   * @return status type
   */
  public CommandStatusType execute(CommandType type, String xml) {
    CommandStatusType status;

    // Check if command type is send message
    if (type == CommandType.SEND_MESSAGE_TO_DEVICE){
      // Only SAXException maps to FAILURE. A null xml throws NullPointerException from the parser,
      // which escapes this handler.
      try {
        deliverPushMessage(xml);
        status = CommandStatusType.SUCCESS;
      } catch (SAXException e) {
        LanriLorLog.error(TAG, "sax error", e);
        status = CommandStatusType.FAILURE;
      }
    }
    else {
      status = forwardToNext(type, xml);
    }
    return status;
  }
}
