package com.lanrilor.bizlib.command.handler;

import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.bizlib.command.CommandType;

/**
 * Class defining Delegating Command Handler
 * Execute commands
 */
public class DelegatingCommandHandler {
  /**
   * All work goes to this single head handler; the chain order is fixed when it is built.
   */
  private final CommandHandler handler;

  /**
   * Constructor
   *
   * @param handler the handler
   */
  public DelegatingCommandHandler(CommandHandler handler) {
    this.handler = handler;
  }

  /**
   * Execute commands
   *
   * @param  type command type
   * @param  xml notification of command
   * @return status type
   */
  public CommandStatusType execute(CommandType type, String xml) {
    // No null check: a processor built with a null handler throws here on first use.
    return handler.execute(type, xml);
  }
}
