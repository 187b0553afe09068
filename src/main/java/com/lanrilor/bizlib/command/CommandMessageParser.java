/*
 * SAX handler that pulls a command's id, type code and target out of a server reply. After parse()
 * returns, callers read the public fields directly. Character data is buffered and consumed at
 * each end tag, so each field gets only the text since the previous closing tag.
 */
package com.lanrilor.bizlib.command;

import android.util.Xml;

import com.lanrilor.util.LanriLorLog;

import java.util.Objects;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommandMessageParser extends DefaultHandler
{
	private static final String logTag = "CommandMessageParser";
	private static final String idTag = "id";
	private static final String typeTag = "type";
	private static final String targetTag = "target";
	
    public CommandType type = null;
	public int target = 0;
	public String commandId;
	
	private final String xml;
	/**
	 * Collects text across split characters() calls and is reset at every end tag.
	 */
	private final StringBuilder text = new StringBuilder();
	
	public CommandMessageParser(final String xml)
	{
		this.xml = xml;
	}
	
	private void setCommandId(final String value)
	{
		commandId = value.trim();
	}
	
	private void parseTarget(final String value)
	{
		try
		{
			// On a bad value the old target is kept, which is 0 unless an earlier target element
			// was parsed.
			this.target = Integer.parseInt(value.trim());
		}
		catch (final NumberFormatException e)
		{
			LanriLorLog.error(logTag, "Target sent in command is not a valid value!");	
		}
	}
	
	private void parseType(final String value)
	{
		// Codes missing from CommandType's table become UNKNOWN. Text that is not an integer
		// throws NumberFormatException out of parse().
		this.type = CommandType.fromCode(Integer.parseInt(value.trim()));
	}
	
	public void parse() throws SAXException
	{
		Objects.requireNonNull(this.xml, "The class xml message is null.");
		Xml.parse(this.xml, this);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		
		text.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);
		
		// Tag names match case-insensitively, and for id and target the last occurrence wins. For
		// example, <cmd><id> 12 </id><type>4</type><target>2</target></cmd> gives commandId "12",
		// type LOCK and target 2.
		if (localName.equalsIgnoreCase(idTag))
		{
			setCommandId(text.toString());
			
		}
		else if (localName.equalsIgnoreCase(typeTag))
		{
			if (null == this.type) //we only honor the first type declaration in the document
			{
				parseType(text.toString());
			}
			
		}
		else if (localName.equalsIgnoreCase(targetTag))
		{
			parseTarget(text.toString());
		}
		
		text.setLength(0);
		text.trimToSize();
	}
}
