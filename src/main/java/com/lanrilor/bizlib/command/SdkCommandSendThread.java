/*
 * Command poller for the SDK. It wires in the secure channel, handler, factory and
 * SdkCommandMessage from a CommandSendConfig, and stores each received command in encrypted
 * preferences. Its overrides are synchronized on the instance. Apart from persistCommand and
 * onServerFailure, they only add that locking around the base behavior.
 */
package com.lanrilor.bizlib.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.SecureChannelConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class SdkCommandSendThread extends CommandSendThread
{
	public static final String queueName = "CommandProcessorQueue";

	private static final String logTag = "SdkCommandSendThread";
	
	public SdkCommandSendThread(final Context context, final CommandSendConfig config)
	{
		// The configured server URL becomes the message's requestor element.
		super(context, new SecureChannelConfig().getSecureChannel(context), config.getSendConfig(), config.getCommandFactory(), new SdkCommandMessage(context, config.getServerUrl()));
	}

	@Override
	protected synchronized List<CommandRecord> checkForCommands() throws SAXException, MalformedURLException
	{
		return super.checkForCommands();
	}

	@Override
	protected synchronized void onServerFailure(int responseCode)
	{
		super.onServerFailure(responseCode);
		
		if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
		{
			LanriLorLog.info("Received 403 response from server. Displaying the toast message to check the date/time settings.");
		}
		
		// On a 412 response the stored secure channel URL is cleared and a fresh channel is set
		// up. A failed setup is only logged.
		if (responseCode == HttpURLConnection.HTTP_PRECON_FAILED)
		{
			final SecureChannelConfig config = new SecureChannelConfig();
			config.clearSecureChannelUrl();

			if (!config.getSecureChannel(context).setUpChannel())
			{
				LanriLorLog.error("Error setting up secure channel");
			}
		}
	}

	@Override
	protected synchronized void onSuccess()
	{
		super.onSuccess();
	}

	@Override
	protected synchronized void persistCommand(final CommandRecord command)
	{
		if (command == null)
		{
			return;
		}
		
		SharedPreferences preferences = SDKContextHolder.getInstance().getConsolePreferences();
		// The pending list is stored as an encrypted JSON array of CommandRecord under
		// "pending_commands_key".
		String jsonCommand = new String(SDKContextHolder.getInstance().getCryptoProvider().decryptString2(preferences.getString("pending_commands_key", "")));
		String jsonMessage = "persistCommand --- jsonCommand " + jsonCommand;
		
		final Gson gson = new Gson();
		List<CommandRecord> commands;
		final java.lang.reflect.Type type = new TypeToken<List<CommandRecord>>() {}.getType();

		// When there is no stored text a new list is started; otherwise Gson rebuilds the saved
		// records.
		if (TextUtils.isEmpty(jsonCommand))
		{
			//init new list
			commands = new ArrayList<>(1);
		}
		else
		{
			//else load previous list
			commands = gson.fromJson(jsonCommand, type); 					
		}
		
		// Duplicates are judged by CommandRecord.equals, so a command with the same type and reply
		// text is not stored twice, even across polls.
		if (!commands.contains(command))
		{
			String addMessage = "persistCommand --- adding command " + command.type;
			commands.add(command);
			jsonCommand = gson.toJson(commands);
			// apply() updates the preferences in memory at once and writes them to disk in the
			// background.
			preferences.edit().putString("pending_commands_key", SDKContextHolder.getInstance().getCryptoProvider().encryptString(jsonCommand)).apply();
		}							
	}

	@Override
	protected synchronized void processCommands(List<CommandRecord> commands) throws SAXException
	{
		super.processCommands(commands);
	}

	@Override
	public synchronized void onStateChanged(final CommandType state)
	{
		super.onStateChanged(state);
	}

	@Override
	public synchronized void setSyncInProgress(final boolean inProgress)
	{
		super.setSyncInProgress(inProgress);
	}

}
