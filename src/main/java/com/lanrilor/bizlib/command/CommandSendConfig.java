package com.lanrilor.bizlib.command;

import androidx.annotation.g0;

import com.lanrilor.bizlib.command.handler.DelegatingCommandHandler;

/**
 * Supplies what SdkCommandSendThread needs to build its message, secure channel handler and
 * factory.
 */
public interface CommandSendConfig
{

    /**
     * @return The value sent as the requestor of command requests.
     */
    @g0
    String getServerUrl();

    /**
     * @return The Factory that creates command records
     */
    @g0
    CommandFactory getCommandFactory();

    /**
     * @return The Delegating Command Handler that executes received commands
     */
    @g0
    DelegatingCommandHandler getSendConfig();

    /**
     * @return Returns the command send thread.
     */
    @g0
    CommandSendThread getSendThread();
}
