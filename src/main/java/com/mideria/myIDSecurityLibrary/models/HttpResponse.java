/*
 * Holds one HTTP response: the status code, the URL and the body given at construction, plus
 * headers added one at a time through addHeader. Header names are lower-cased and their values
 * kept in arrival order. A Content-Type header also sets the MIME type with its parameters cut
 * off. IsOK and IsRedirect classify the status, counting 304 as OK rather than as a redirect.
 */
package com.mideria.myIDSecurityLibrary.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpResponse
{
	private HashMap<String, ArrayList<String>> _headers = null;
	private byte[] _body = null;
	private int _status = 0;
	private String _mimeType = "";
	private String _url = null;

	public HttpResponse(int status, String url, byte[] body)
	{
		_headers = new HashMap<>();
		_status = status;
		_url = url;
		_body = body;
	}

	/**
	 * Keeps the text before the first ';', e.g. "text/html; charset=utf-8" gives "text/html".
	 * Without a ';' the whole value is used.
	 */
	private void SetMimeTypeWithoutCharset(String contentType)
	{
		int location = contentType.indexOf(';');
		if (location != -1)
		{
			_mimeType = contentType.substring(0, location);
		}
		else
		{
			_mimeType = contentType;
		}
	}

	public boolean IsOK()
	{
		// 304 Not Modified counts as success, so callers can reuse cached content.
		return ((_status >= 200 && _status < 300) || _status == 304);
	}

	public boolean IsRedirect()
	{
		return ((_status >= 300 && _status < 400) && _status != 304);
	}

	public void addHeader(String key, String value)
	{
		// Lower-casing lets getRedirectLocation find "location" whatever case the sender used.
		String lowerCaseKey = key.toLowerCase();
		if (_headers.get(lowerCaseKey) == null)
		{
			_headers.put(lowerCaseKey, new ArrayList<>());
		}

		_headers.get(lowerCaseKey).add(value);

		if (lowerCaseKey.equalsIgnoreCase("content-type"))
		{
			SetMimeTypeWithoutCharset(value);
		}
	}

	public byte[] getBody()
	{
		return _body;
	}

	public HashMap<String, ArrayList<String>> getHeaders()
	{
		return _headers;
	}

	public String getMimeType()
	{
		return _mimeType;
	}

	public String getRedirectLocation()
	{
		List<String> locationArray = _headers.get("location");

		// With no Location header this returns an empty string rather than null.
		if (locationArray == null || locationArray.size() == 0)
		{
			return "";
		}

		// We only care about the first value for each key
		return locationArray.get(0);
	}

	public int getStatus()
	{
		return _status;
	}

	public String getUrl()
	{
		return _url;
	}

	public void setBody(byte[] body)
	{
		_body = body;
	}
}
