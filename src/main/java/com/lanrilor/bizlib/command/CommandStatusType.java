/*
 * Status values reported in the status element of a command request; code is the number that is
 * sent.
 */
package com.lanrilor.bizlib.command;

public enum CommandStatusType
{
   UNKNOWN(0), SUCCESS(1), FAILURE(2), IDLE(3);

	public final int code;
	
	CommandStatusType(int val)
	{
		code = val;
	}
}
