/*
 * Builds the XML body of a POST to the "commandProcessor" endpoint and keeps the server's reply as
 * text. A caller sets the status and command id, clears the old response, sends the message, then
 * reads getResponse. The same instance is reused for every round of a poll. Subclasses add
 * elements through writeExtraXml and may transform the raw reply before it reaches onResponse
 * here.
 */
package com.lanrilor.bizlib.command;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import app.debug.RuntimeEnvironment;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannelMessage;
import com.lanrilor.util.LanriLorLog;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class CommandMessage extends HttpPostMessage implements SecureChannelMessage
{
	private static final String processorName = "commandProcessor";
	
	private final Context context;
	private final ServerAddress serverAddress;
	private CommandStatusType status;
	private String commandId;
	/**
	 * Starts as "" rather than null and is replaced only by non-empty text, so getResponse returns
	 * "" until a reply with content arrives.
	 */
	private String response = "";
	
	public CommandMessage(Context context, CommandStatusType commandStatus, String command, String uri, ServerAddress address)
	{
		super(uri);
		
		status = commandStatus;
		commandId = command;
		this.context = context;
		this.serverAddress = address;
	}
	
	@Override
	public String getEndpointName()
	{
		return processorName;
	}
	
	/**
	 * Runs after the optional cmdId element and before the closing cmd tag, so anything written
	 * here becomes the last children of cmd.
	 */
	protected void writeExtraXml(final XmlSerializer xmlSerializer)
			throws IllegalArgumentException, IllegalStateException, IOException
	{
		// to be overriden in derived classes
	}

	/**
	 * Call after successfully processing a response to the message in order to clear it from memory.
	 */
	public void clearResponse()
	{
		response = "";
	}
	
	/**
	 * @return Response message from the server. 
	 */
	public String getResponse()
	{
		return response;
	}

	@Override
	protected int getConnectionTimeout()
	{
		// The connect timeout and the socket read timeout are both 60 000 ms.
		return 60*1000;
	}

	@Override
	public String getContentType()
	{
		return "text/xml";
	}

	@Override
	public byte[] getPostData()
	{
		// For status IDLE the body looks like
		// <cmd><uid>…</uid><status>3</status><cmdId>…</cmdId></cmd>, and cmdId is left out when
		// the id is null or empty.
		final XmlSerializer xmlSerializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		final String data;
		
		try
		{
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "cmd");

			xmlSerializer.startTag("", "uid");
			String awDeviceUid = LanriLorDevice.getAwDeviceUid(this.context);
			// Logs only the length of the device uid, not its value.
			LanriLorLog.info("CommandMessage", "command uid length " + awDeviceUid.length());
			xmlSerializer.text(awDeviceUid);
			xmlSerializer.endTag("", "uid");

			xmlSerializer.startTag("", "status");
			xmlSerializer.text(String.valueOf(status.code));
			xmlSerializer.endTag("", "status");

			if(!TextUtils.isEmpty(commandId))
			{
				xmlSerializer.startTag("", "cmdId");
				xmlSerializer.text(commandId);
				xmlSerializer.endTag("", "cmdId");
			}
			writeExtraXml(xmlSerializer);

			xmlSerializer.endTag("", "cmd");
			xmlSerializer.endDocument();

			data = writer.toString();
			if (RuntimeEnvironment.isDebuggable())
			{
				String debugMessage = "Command Message:" + data;
			}
			return data.getBytes();
		}
		catch (Exception e)
		{
			// Any serializer failure is logged and turns into an empty body rather than an
			// exception, including one thrown from a subclass's writeExtraXml.
			LanriLorLog.error("Error in forming the Xml document to send to the command endpoint.", e);
			return new byte[0];
		}
	}

	@Override
	public ServerAddress getServerAddress()
	{
		return this.serverAddress;
	}

	@Override
	protected int getSoTimeout()
	{
		return 60*1000;
	}
	
	/**
	 * Set the status to be included in the request.
	 * @param commandStatus Status to include in Xml request.
	 */
	public void setStatus(final CommandStatusType commandStatus)
	{
		status = commandStatus;
	}
	
	/**
	 * Set the command Id to be included in the request.
	 * @param command Command Id to include in Xml request.
	 */
	public void setCommandId(final String command)
	{
		commandId = command;
	}

	@Override
	public void onResponse(final byte[] data)
	{
		if(null != data)
		{
			// Decodes with the platform default charset. A body that is null, empty or only
			// whitespace leaves the stored response as it was.
			String value = new String(data).trim();
			if(!TextUtils.isEmpty(value))
			{
				this.response = value;
			}
		}
	}
}
