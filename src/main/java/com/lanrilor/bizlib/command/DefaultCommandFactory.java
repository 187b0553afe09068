/*
 * Builds plain CommandRecord objects, which leaves priority at its LOW default.
 */
package com.lanrilor.bizlib.command;

public class DefaultCommandFactory implements CommandFactory
{
	@Override
	public CommandRecord create(CommandType type, final int target, String response)
	{
		return new CommandRecord(type, target, response);
	}

}
