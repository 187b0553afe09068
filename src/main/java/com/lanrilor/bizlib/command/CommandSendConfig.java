package com.lanrilor.bizlib.command;

import androidx.annotation.NonNull;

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
    @NonNull
    String getServerUrl();

    /**
     * @return The Factory that creates command records
     */
    @NonNull
    CommandFactory getCommandFactory();

    /**
     * @return The Delegating Command Handler that executes received commands
     */
    @NonNull
    DelegatingCommandHandler getSendConfig();

    /**
     * @return Returns the command send thread.
     */
    @NonNull
    CommandSendThread getSendThread();
}
