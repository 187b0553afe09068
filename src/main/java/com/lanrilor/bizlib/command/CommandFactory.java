/*
 * Creates a command record from a parsed type, target and raw server response.
 */
package com.lanrilor.bizlib.command;

public interface CommandFactory
{
    CommandRecord create(final CommandType type, final int target, final String response);
}
