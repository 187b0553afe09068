/*
 * Polls the command endpoint, turns each reply into a CommandRecord and hands the records to a
 * DelegatingCommandHandler. run() takes a lock shared by all instances and calls checkForCommands,
 * which fetches replies until the server returns an empty body. processCommands then sorts the
 * records by priority and executes them. One CommandMessage is reused across requests and carries
 * the previous command id and status back to the server. The protected hooks left empty here, such
 * as persistCommand, prepareCommand, onSuccess and onFinished, are where subclasses add storage
 * and follow-up work.
 */
package com.lanrilor.bizlib.command;

import android.content.Context;

import com.lanrilor.bizlib.command.handler.DelegatingCommandHandler;
import com.lanrilor.net.BaseMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannelManager;
import com.lanrilor.net.securechannel.SecureMessage;
import com.lanrilor.sdk.configuration.EnrollmentStatusUtil;
import com.lanrilor.util.LanriLorLog;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xml.sax.SAXException;

public class CommandSendThread implements Runnable
{
	/**
	 * Static, so only one instance of this class or any subclass runs a check at a time within the
	 * process.
	 */
	protected static final Lock sendLock = new ReentrantLock();
	protected final SecureChannelManager secureChannel;
	protected final Context context;
	protected final CommandMessage message;
	private final CommandFactory commandFactory;
	private final DelegatingCommandHandler commandQueue;
	
	public CommandSendThread(final Context context, final SecureChannelManager secureChannel, final DelegatingCommandHandler commandQueue,
			 final CommandFactory commandFactory, final CommandMessage message)
	{
		this.context = context;
		this.secureChannel = secureChannel;
		this.commandQueue = commandQueue;
		this.commandFactory = commandFactory;
		this.message = message;
	}

	public CommandSendThread(final Context context, final SecureChannelManager secureChannel, final DelegatingCommandHandler commandQueue,
	                         final CommandFactory commandFactory, final ServerAddress address)
	{
		this.context = context;
		this.secureChannel = secureChannel;
		this.commandQueue = commandQueue;
		this.commandFactory = commandFactory;
		// Starts idle with no command id. The channel's user agent is passed as the message's uri
		// argument.
		this.message = new CommandMessage(context, CommandStatusType.IDLE, "", secureChannel.getUserAgent(), address);
	}

	protected List<CommandRecord> checkForCommands() throws SAXException, MalformedURLException
	{
		LanriLorLog.info("Checking for commands");

		// The first request reports IDLE with an empty id. After a new command arrives, the next
		// request reports SUCCESS with that command's id.
		CommandStatusType status = CommandStatusType.IDLE;
		final List<CommandRecord> commandRecords = new ArrayList<>();
		String responseText;
		String commandId = "";
		
		// Loop as many times as needed to pick up all commands from the server
		do
		{	
			message.setStatus(status);
			message.setCommandId(commandId);
			message.clearResponse();

			// A non-200 reply ends the loop, and the records collected so far are returned.
			if (sendMessage(message))
			{
				responseText = message.getResponse();
				
				if (null == responseText)
				{
					LanriLorLog.error("checkForCommands: null response; exit");
					break;
				}
				
				// An empty reply means there are no more commands, and the loop condition then
				// ends polling.
				if (responseText.length() > 0)
				{
					// mark sync in progress; cleared once the loop ends
					setSyncInProgress(true);
					
					CommandMessageParser parser = new CommandMessageParser(responseText);
					parser.parse();
					final CommandRecord command = this.commandFactory.create(parser.type, parser.target, responseText);
					LanriLorLog.info("checkForCommands: Command received from console = " + command.type);
					
					// A reply that repeats the last id is not added again and leaves the status
					// unchanged, but it still goes to onStateChanged and persistCommand. Example:
					// a reply with id A is added and status becomes SUCCESS; the next request
					// sends status 1 and cmdId A; an empty reply then ends the loop with one
					// record.
					if (!commandId.contentEquals(parser.commandId))
					{
						commandRecords.add(command);
						status = CommandStatusType.SUCCESS;
					}
					
					onStateChanged(command.type);
					persistCommand(command);
					commandId = parser.commandId;
				}
			}
			else
			{
				break;
			}

		}
		while (responseText.length() > 0);
		
		setSyncInProgress(false);
		
		return commandRecords;
	}
	
	/**
	 * Returns true only when the enrollment check reports the device as no longer enrolled, so a
	 * 401 on a still-enrolled device does not trigger onUnauthorized.
	 */
	protected boolean checkAuthorization(final CommandMessage msg)
	{
		LanriLorLog.info("SDKClearApp", "checking command endpoint 401 response with status end point");
		// check if we are still enrolled
		boolean isEnrolled = EnrollmentStatusUtil.isDeviceEnrolled(secureChannel.getUserAgent(), msg.getServerAddress().getHostUrl(), context);
		return !isEnrolled;
	}

	protected void onUnauthorized()
	{
		// Runs BREAK_MDM at once with an empty response, outside the sorted batch.
		commandQueue.execute(CommandType.BREAK_MDM, "");
	}

	protected void onServerFailure(int responseCode)
	{
		LanriLorLog.warn("Command server returned failure. Check server logs. Response code: " + responseCode);
	}

	protected void onSuccess()
	{
		// EMPTY, let the subclasses override
	}

	protected void onFinished()
	{
		// EMPTY, let the subclasses override
	}

    protected void persistCommand(CommandRecord command)
    {
        // EMPTY, sub-class will override this
    }

	protected void processCommands(List<CommandRecord> commands) throws SAXException
	{
		if (commands != null && commands.size() != 0)
		{
			// Sort on priority order before we execute.
			Collections.sort(commands, new PriorityComparator());

			for (CommandRecord cmd : commands)
			{
				prepareCommand(cmd);
				commandQueue.execute(cmd.type, cmd.response);
			}

			// onFinished runs for every batch. onSuccess runs only after a non-empty batch has
			// been executed, and after onFinished.
			onFinished();
			onSuccess();
		}
		else
		{
			//none commands received, just mark finished
			onFinished();
		}
	}

	protected void prepareCommand(CommandRecord cmd)
	{
		// EMPTY, sub-classes can override
	}

	protected boolean sendMessage(final CommandMessage msg) throws MalformedURLException
	{
		final BaseMessage message = new SecureMessage(this.secureChannel, msg);
		message.send();
		int responseCode = message.getResponseStatusCode();
		// Only 200 counts as success. A 401 gets the enrollment check and is also reported to
		// onServerFailure, like any other non-200 code.
		boolean success = (responseCode == HttpURLConnection.HTTP_OK);
		if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
		{

			if (checkAuthorization(msg))
			{
				onUnauthorized();
			}
		}

		if (!success)
		{
			onServerFailure(responseCode);
		}

		return success;
	}
	
	/**
	 * Hook called with the type of each command received from the server.
	 * @param state	Type of the received command.
	 */
	public void onStateChanged(CommandType state)
	{
		String stateMessage = "CommandSendThread : OG ChangeState " + state;
	}
	
	/**
	 *  Hook called when command retrieval starts and ends.
	 *  @param inProgress	if command(s) are being received.
	 */
	public void setSyncInProgress(boolean inProgress)
	{
		String syncMessage = "CommandSendThread : sync in progress State " + inProgress;
	}

	@Override
	public void run()
	{
		// An exception anywhere in fetching or executing is logged and swallowed, and the finally
		// block releases the shared lock.
		try
		{
			sendLock.lock(); 
			processCommands(checkForCommands());	
		}
		catch (Exception e)
		{	
			LanriLorLog.error("An error occurred while checking for commands.", e);
		}
		finally 
		{
            sendLock.unlock();
        }
	}
	
	private class PriorityComparator implements Comparator<CommandRecord>
	{

		@Override
		public int compare(CommandRecord command1, CommandRecord command2)
		{
			CommandPriority pri1 = command1.getPriority();
			CommandPriority pri2 = command2.getPriority();
			
			// Uses the enum's natural order, which is the declaration order of CommandPriority.
			return pri1.compareTo(pri2);
		}
	
	}
}
