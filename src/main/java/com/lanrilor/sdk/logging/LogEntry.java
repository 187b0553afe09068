/*
 * Captures one log record with its creation time, level, tag, message and optional throwable, and
 * renders it as one text line of time, level letter, tag, current process id and message, followed
 * by the stack trace when one is attached.
 */
package com.lanrilor.sdk.logging;

import android.util.Log;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;

@Deprecated
public class LogEntry {
	private String tag = "LanriLor";
	private long timestamp = 0;
	private int level = Log.DEBUG;
	private String message = null;
	private Throwable e = null;
	
	public LogEntry( int level, String tag, String message ){
		this.timestamp = System.currentTimeMillis();
		
		this.tag = tag;
		this.level = level;
		this.message = message;
		this.e = null;
	}
	
	public LogEntry( int level, String tag, String message, Throwable e ){
		this.timestamp = System.currentTimeMillis();
		
		this.tag = tag;
		this.level = level;
		this.message = message;
		this.e = e;
	}
	
	public int getLevel(){
		return level;
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		
		// Any level not matched below, including DEBUG and unknown values, prints as D; for
		// example Log.WARN gives W.
		String levelString = "D";
		switch (level){
			case Log.VERBOSE:
				levelString = "V";
				break;
			case Log.INFO:
				levelString = "I";
				break;
			case Log.WARN:
				levelString = "W";
				break;
			case Log.ERROR:
				levelString = "E";
				break;
			case Log.ASSERT:
				levelString = "A";
				break;
		}
		
		builder.append( MessageFormat.format( "{0,date,MM-dd} {0,time,HH:mm:ss.sss}: ", new Date( timestamp ) ) );
		builder.append( levelString );
		builder.append( "/" );
		builder.append( tag );
		builder.append( "(" );
		builder.append(android.os.Process.myPid());
		builder.append( "): " );
		builder.append( message );
		builder.append( "\n" );
		
		// The trace comes out as one bracketed, comma-separated line from Arrays.toString, not one
		// frame per line.
		if ( e != null ){
			builder.append( Arrays.toString(e.getStackTrace()) );
			builder.append( "\n" );
		}
		
		return builder.toString();
	}
	
}
