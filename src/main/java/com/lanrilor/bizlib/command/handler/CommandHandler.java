package com.lanrilor.bizlib.command.handler;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;

/**
 * Class defining Command Handler
 * Handles chain of commands for messaging
 */
public abstract class CommandHandler {
  /**
   * Null marks the end of the chain; a handler built with null has no fallback.
   */
  private final CommandHandler next;
  
  /**
   * Constructor
   *
   * @param next the next handler in the chain
   */
  public CommandHandler(CommandHandler next) {
    this.next = next;
  }

  /**
   * Execute the command
   *
   * @param  type pending command type
   * @param  xml pending xml notification
   * @return status type
   */
  public abstract CommandStatusType execute(CommandType type, String xml);

  /**
   * Execute the command with the next handler
   *
   * @param  type pending command type
   * @param  xml pending xml notification
   * @return status type
   */
  protected CommandStatusType forwardToNext(CommandType type, String xml) {
    // A command no handler in the chain accepts ends here as FAILURE, so the end of the chain
    // reports failure rather than silently succeeding.
    CommandStatusType status = CommandStatusType.FAILURE;
    if (next != null) {
      status = next.execute(type, xml);
    }
    return status;
  }
}
