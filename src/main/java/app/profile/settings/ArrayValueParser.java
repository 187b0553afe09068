package app.profile.settings;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ArrayValueParser extends DefaultHandler
{

    /**
     * Unused tag string.
     */
    private static final String TAG = "AppConfigValueParser";

    private static final String TAG_ARRAY = "array";
    private static final String TAG_STRING = "string";
    private static final String TAG_INTEGER = "integer";
    private static final String TAG_BOOLEAN = "boolean";

    private final String name;
    private final Bundle bundle;
    private List<String> stringValues;
    private LinkedList<Integer> integerValues;
    private LinkedList<Boolean> booleanValues;

    private String text;

    public ArrayValueParser( String name, Bundle b )
    {
        // Starts as null, which means no array is open, so a string element before any array
        // tag is put directly into the bundle.
        this.stringValues = null;
        this.name = name;
        this.bundle = b;
    }

    /**
     * Add a boolean value to the array, or put it directly into the bundle when no array is open
     *
     * @param bool the value to add
     */
    private void addBoolean( boolean bool )
    {
        if ( booleanValues != null )
            booleanValues.add( bool );
        else
            bundle.putBoolean( name, bool );
    }

    /**
     * Add an integer value to the array, or put it directly into the bundle when no array is open
     *
     * @param i the value to add
     */
    private void addInteger( int i )
    {
        if ( integerValues != null )
            integerValues.add( i );
        else
            bundle.putInt( name, i );
    }

    /**
     * Put the given strings into the bundle as a string array
     */
    private void putArray( List<String> strings )
    {
        // For example, the strings "a" and "b" become the array {"a","b"} under name.
        bundle.putStringArray( name, strings.toArray( new String[strings.size()] ) );
    }

    /**
     * Add a string value to the array, or put it directly into the bundle when no array is open
     *
     * @param string the value to add
     */
    private void addString( String string )
    {
        if ( stringValues != null )
            stringValues.add( string );
        else
            bundle.putString( name, string );
    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        String chars = new String( ch, start, length );
        // Text can arrive in several chunks, so it is appended. startElement resets it, so mixed
        // content keeps only what follows the last start tag.
        text += chars;
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        //Put the collected strings into the bundle and drop the arrays
        if ( localName.equalsIgnoreCase( TAG_ARRAY ) )
        {
            // Only strings are published when the array closes. The integer and boolean lists are
            // discarded, so typed array items are lost.
            putArray( stringValues );
            stringValues = null;
            integerValues = null;
            booleanValues = null;
        }
        //Otherwise add the value according to its element type
        else if ( localName.equalsIgnoreCase( TAG_INTEGER ) )
            addInteger( Integer.parseInt( text ) );
        else if ( localName.equalsIgnoreCase( TAG_BOOLEAN ) )
            addBoolean( Boolean.parseBoolean( text ) );
        else if ( localName.equalsIgnoreCase( TAG_STRING ) )
            addString( text );
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException
    {
        //Clear our text in preparation of text being inserted from characters method
        text = "";
        //When we see the start of an array tag, make new arrays for each type
        if ( localName.equalsIgnoreCase( TAG_ARRAY ) )
        {
            stringValues = new LinkedList<String>();
            booleanValues = new LinkedList<Boolean>();
            integerValues = new LinkedList<Integer>();
        }
    }
}
