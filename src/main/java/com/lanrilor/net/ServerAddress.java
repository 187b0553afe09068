package com.lanrilor.net;

import java.io.Serializable;

/**
 * The address a message is sent to: protocol, host, port, path and query, plus the flags the
 * messages carry along with it (pinning disabled, malformed input, gzip).
 * <p>
 * A URL without a scheme is taken as https. A port of -1 (or the protocol's default port) is
 * left out of the URL. The path always starts with '/', and a query given with the path is
 * split off and kept apart, so {@link #getPathAndQuery()} and {@link #toString()} rebuild it.
 */
public class ServerAddress implements Serializable
{
    private static final String DEFAULT_PROTOCOL = "https";

    private String protocol = DEFAULT_PROTOCOL;
    private String host = "";
    private int port = -1;
    private String path = "";
    private String query = "";
    private boolean pinningDisabled;
    private boolean malformedUrl;
    private boolean gzipEnabled;

    public ServerAddress()
    {
    }

    /**
     * Parses a URL such as "https://host:8443/path?x=1" or "host/path". The second argument is
     * kept as the pinning-disabled flag (a redirect carries it over to the new address).
     */
    public static ServerAddress parse(String url, boolean pinningDisabled)
    {
        ServerAddress address = new ServerAddress();
        address.pinningDisabled = pinningDisabled;
        String rest = url == null ? "" : url.trim();
        int schemeEnd = rest.indexOf("://");
        if (schemeEnd > 0)
        {
            address.protocol = rest.substring(0, schemeEnd).toLowerCase(java.util.Locale.ENGLISH);
            rest = rest.substring(schemeEnd + 3);
        }
        int authorityEnd = rest.length();
        for (int i = 0; i < rest.length(); i++)
        {
            char c = rest.charAt(i);
            if (c == '/' || c == '?' || c == '#')
            {
                authorityEnd = i;
                break;
            }
        }
        String authority = rest.substring(0, authorityEnd);
        address.setPath(rest.substring(authorityEnd));
        int at = authority.lastIndexOf('@');
        if (at >= 0)
        {
            authority = authority.substring(at + 1);
        }
        int portStart = authority.lastIndexOf(':');
        if (portStart > authority.lastIndexOf(']'))
        {
            try
            {
                address.port = Integer.parseInt(authority.substring(portStart + 1));
            }
            catch (NumberFormatException e)
            {
                address.malformedUrl = true;
            }
            authority = authority.substring(0, portStart);
        }
        address.host = authority;
        if (authority.isEmpty())
        {
            address.malformedUrl = true;
        }
        return address;
    }

    public static ServerAddress create(String url, boolean pinningDisabled)
    {
        return parse(url, pinningDisabled);
    }

    public static ServerAddress from(String url, boolean pinningDisabled)
    {
        return parse(url, pinningDisabled);
    }

    public static ServerAddress fromString(String url, boolean pinningDisabled)
    {
        return parse(url, pinningDisabled);
    }

    public static ServerAddress fromUrl(String url, boolean pinningDisabled)
    {
        return parse(url, pinningDisabled);
    }

    public static ServerAddress forUrl(String url, boolean pinningDisabled)
    {
        return parse(url, pinningDisabled);
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol == null || protocol.isEmpty() ? DEFAULT_PROTOCOL : protocol.toLowerCase(java.util.Locale.ENGLISH);
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host == null ? "" : host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Sets the path; a query after '?' replaces the current query. A missing leading '/' is added.
     */
    public void setPath(String path)
    {
        String value = path == null ? "" : path;
        int fragment = value.indexOf('#');
        if (fragment >= 0)
        {
            value = value.substring(0, fragment);
        }
        int queryStart = value.indexOf('?');
        if (queryStart >= 0)
        {
            query = value.substring(queryStart + 1);
            value = value.substring(0, queryStart);
        }
        else
        {
            query = "";
        }
        if (!value.isEmpty() && !value.startsWith("/"))
        {
            value = "/" + value;
        }
        this.path = value;
    }

    /** Appends to the current path, keeping one '/' between the parts. */
    public void addPath(String morePath)
    {
        if (morePath == null || morePath.isEmpty())
        {
            return;
        }
        String base = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String keptQuery = query;
        setPath(base + (morePath.startsWith("/") ? morePath : "/" + morePath));
        if (query.isEmpty())
        {
            query = keptQuery;
        }
    }

    /** The application path is the path of this address. */
    public String getAppPath()
    {
        return path;
    }

    public void setAppPath(String appPath)
    {
        setPath(appPath);
    }

    public String getQuery()
    {
        return query;
    }

    public boolean isSecure()
    {
        return "https".equals(protocol);
    }

    public boolean isSslEnabled()
    {
        return isSecure();
    }

    public boolean isPinningDisabled()
    {
        return pinningDisabled;
    }

    public boolean isMalformedUrl()
    {
        return malformedUrl;
    }

    public void setMalformedUrl(boolean malformedUrl)
    {
        this.malformedUrl = malformedUrl;
    }

    public boolean isGzipEnabled()
    {
        return gzipEnabled;
    }

    public void setGzipEnabled(boolean gzipEnabled)
    {
        this.gzipEnabled = gzipEnabled;
    }

    /** Scheme, host and the port when it is not the protocol's default, e.g. "https://host:8443". */
    public String getSchemeHostAndCustomPort()
    {
        boolean defaultPort = port < 0 || (port == 443 && isSecure()) || (port == 80 && "http".equals(protocol));
        return protocol + "://" + host + (defaultPort ? "" : ":" + port);
    }

    public String getBaseUrl()
    {
        return getSchemeHostAndCustomPort();
    }

    public String getHostUrl()
    {
        return getSchemeHostAndCustomPort();
    }

    public String getServerUrl()
    {
        return getSchemeHostAndCustomPort();
    }

    public String getPathAndQuery()
    {
        String fullPath = path.isEmpty() ? "/" : path;
        return query.isEmpty() ? fullPath : fullPath + "?" + query;
    }

    /** The full URL. */
    @Override
    public String toString()
    {
        return getSchemeHostAndCustomPort() + (path.isEmpty() && query.isEmpty() ? "" : getPathAndQuery());
    }
}
