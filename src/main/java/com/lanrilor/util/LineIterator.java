package com.lanrilor.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** 
 * This class provides the iterative model for reading a file one line at a time, rather than reading it all in at once.
 * 
 * <p>Construct a <code>LineIterator</code> for a reader using {@link #LineIterator(Reader)}.</p>
 * 
 * <p>Using the <code>hasNext()</code> and <code>nextLine()</code> methods managers iterate through the lines of the file.</p>
 */
public class LineIterator implements Iterator<String>, Closeable
{
/** The reader being read. */
	private final BufferedReader reader;

/** Buffered line if ready, null otherwise. */
	private String pendingLine;

/** Boolean indicating whether or not this iterator has been closed. */
	private boolean closed;

/**
 * Constructs an iterator of the lines for a <code>Reader</code>.
 * 
 * @param reader - the <code>Reader</code> to read from. Not null.
 * 
 * @throws IllegalArgumentException if the reader is null.
 */
	public LineIterator(final Reader reader) throws IllegalArgumentException
	{
		closed = false;

		if (reader == null)
		{
			throw new IllegalArgumentException("Reader must not be null");
		}

		// Reuses an existing BufferedReader so its buffered data is not lost.
		if (reader instanceof BufferedReader)
		{
			this.reader = (BufferedReader) reader;
		}
		else
		{
			this.reader = new BufferedReader(reader);
		}
	}

/**
 * Overridable method to validate each line that is returned.
 * 
 * @param line - the line which has just been read.
 * 
 * @return {@link boolean true} if the line is valid, {@link boolean false}
 * otherwise. Override to change this iterator's behaviour. Default is always true.
 * 
 */
	protected boolean accept(final String line)
	{
		return true;
	}

/**
 * Calls <code>nextLine()</code> to remain compatible with {@link Iterator}.
 * 
 * @see #nextLine()
 */
	public String next()
	{
		return nextLine();
	}

/**
 * Returns the next line in the file.
 * 
 * @return {@link String String} the next line in the file.
 * 
 * @throws NoSuchElementException if there is no next line
 */
	public String nextLine()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException("No more lines");
		}

		// Clearing the pending line makes the next hasNext read ahead again.
		final String currentLine = pendingLine;
		pendingLine = null;
		return currentLine;
	}

/**
 * Closes this <code>Iterator</code> and the underlying <code>Reader</code>.
 * 
 * @throws {@link IOException} in case of IO exception
 */
	public void close() throws IOException
	{
		closed = true;
		pendingLine = null;
		if (reader != null)
		{
			// Closing is idempotent on state; pending lines are dropped, so hasNext returns false
			// afterwards.
			reader.close();
		}
	}

/**
 * Determines whether there are any more lines in the file.
 * 
 * @return {@link boolean true} if the file has more lines, {@link boolean false} if otherwise.
 * 
 * @throws {@link IllegalStateException} If the underlying reader cannot be read from
 */
	public boolean hasNext()
	{
		if (pendingLine != null)
		{
			return true;
		}

		if (closed)
		{
			return false;
		}
		// Skips lines rejected by accept; reaching end of input marks the iterator closed without
		// closing the reader.
		try
		{
			String line = reader.readLine();
			while (line != null)
			{
				if (accept(line))
				{
					pendingLine = line;
					return true;
				}

				line = reader.readLine();
			}
			closed = true;
			return false;
		}
		catch (final IOException ioException)
		{
			// The reader is closed before the error is rethrown, so the iterator cannot be
			// resumed.
			IoUtils.closeQuietly(this);
			throw new IllegalStateException(ioException);
		}
	}
}
