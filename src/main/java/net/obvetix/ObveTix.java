/*
 * Wraps an HTTP REST quote service in one stateful client object: callers set query parameters
 * through setters or constructors, then call getData, getSymbols, getIntervals, getToken or
 * getConversion. Each of those builds a slash-separated request path and passes it to doRequest.
 * doRequest writes a raw HTTP GET over a socket, splits the reply into headers and body, and
 * records the status code. The caller then parses the CSV-like body line by line into HashMaps of
 * strings. Status, error and usage-limit rows are copied into response fields, which the getters
 * expose afterwards, so those getters describe whichever call ran last.
 */
package net.obvetix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * All configuration and all results live in instance fields, and every request overwrites the
 * shared response fields, so a getter's value always belongs to the most recent call on this
 * instance.
 */
public class ObveTix
{
	/**
	 * Static, so every instance sends the same value, both in the "/cv-" path segment and in the
	 * User-Agent header.
	 */
	private static String  _version     = "2.3";    // used for the "cv-" url parm/value added to all queries
	/**
	 * When true, doRequest and the parsers print each request, row and response to standard
	 * output.
	 */
	private static boolean _debug       = false;

	/**
	 * doRequest parses this with java.net.URL and uses only its scheme and host, so any path or
	 * port written into it is ignored; the port comes from _port.
	 */
	private               String _host           = "http://api.obvetix.net";  // URL of the REST API
	/**
	 * A value of 80 or zero or less leaves the port off the Host header; any other positive value
	 * is appended as ":port".
	 */
	private               int    _port           =  80;                         // HTTP port of the REST API
	/**
	 * doRequest multiplies this by 1000 to get the socket read timeout in milliseconds, for
	 * example 60 becomes 60000.
	 */
	private               int    _timeout        =  60;                         // Query timeout, in seconds
	private               String _app_id         = "";                          // REST API app_id Access Key Token string

	private               String _symbol         = "EURUSD";                  // Example: "EURUSD"
	private               int    _interval       =  3600;                     // 3600 = hour candles, 60 = minute, 1 = tick
	private               int    _periods        = 1;                         // Any number "1" or more
	/**
	 * getData sends this only when it is greater than 1, so the default 0 requests data without a
	 * start time.
	 */
	private               int    _starttime      = 0;                         // Start time, in UNIX_TIME_STAMP
	private              String _price         ="mid";                       // bid, ask, mid, bid,ask, bid,ask,mid
	private              String _fields        = "";                         // empty or "ohlcv"
	/**
	 * doRequest appends "/atos-Y" only when this is exactly 1; any other value sends nothing.
	 */
	private               int    _agree          =  0;                         // Licensed TOS Agreement, 1 = agree, 0 = disagree.
	/**
	 * Like _agree, only the exact value 1 appends "/ns-Y" to every request.
	 */
	private               int    _no_stats       =  0;                         // 1 == Do not collect use Statistics, 0 == Collect Statistics.

	/**
	 * getData sets this to null before each request and stores the body only when the response
	 * code is at least 200, so a null here means the last getData got no usable reply.
	 */
	private String           _cache              = "";                     // Cache of the last data raw request result

	/**
	 * getData clears and refills this same list on each call, and getData and getDataCached both
	 * return the list itself, so a list the caller holds changes on the next getData.
	 */
	private  ArrayList<HashMap> _quotes            = new ArrayList<HashMap>(64);

	// all avilable symbols
	private  HashMap<String, HashMap> _all_symbols        = new HashMap<String, HashMap>(64, 66);

	// all avilable intervals
	private  HashMap<String, HashMap> _all_intervals      = new HashMap<String, HashMap>(30, 25);

	// Response data from each REST call or the last REST call
	private int          _response_code             = 0;
	/**
	 * Set to the server's "Status" row value, or to "OK" by getSymbols and getIntervals when no
	 * status or error row arrived; doRequest empties it before each request.
	 */
	private String       _response_status           = "";                    // OK, Error
	private StringBuilder _response_content;                                 // HTTP response content recieved from the server
	private StringBuilder _response_headers;                                 // HTTP response headers recieved from the server
	private String       _response_error_code;
	private String       _response_error_message;

	/**
	 * None of these disclosure and usage fields are reset by doRequest; only getData fills them,
	 * so they keep the values from the last getData reply that contained the matching rows, or
	 * stay null or zero.
	 */
	private String       _response_api_version;
	private String  	 _response_copyright;
	private String       _response_website;
	private String  	 _response_redistribution;
	private String       _response_license;
	private String       _response_access_period;
	private int          _response_max_access;
	private int          _response_access_count;
	private int          _response_access_remaining;
	private String       _response_access_period_began;
	private String       _response_access_period_starts;


	/**
	 * Each shorter constructor forwards to the next longer one, filling in symbol "EURUSD",
	 * interval 3600, one period and price "mid" as needed.
	 */
	public ObveTix(String app_id)
	{
		this(app_id, "EURUSD", 3600, 1);
	}

	public ObveTix(String app_id, String symbol)
	{
		this(app_id, symbol, 3600, 1);
	}

	public ObveTix(String app_id, String symbol, int interval)
	{
		this(app_id, symbol, interval, 1);
	}

	public ObveTix(String app_id, String symbol, int interval, int periods)
	{
		this(app_id, symbol, interval, periods, "mid");
	}

	/**
	 * Fields not taken here (host, port, timeout, start time, fields, agree, no_stats) keep their
	 * initial values until their setters are called.
	 */
	public ObveTix(String app_id, String symbol, int interval, int periods, String price)
	{
		_app_id   = app_id;
		_symbol   = symbol;
		_interval = interval;
		_periods  = periods;
		_price    = price;
	}

	/*
	 * The URL of the ObveTix REST API server. Example: "http://api.obvetix.net"
	 */
	public String getHostname()
	{
		return _host;
	}
	/**
	 * Every setter in this class returns the value it was given, not the previous one.
	 */
	public String setHostname(String host)
	{
		_host = host;
		return host;
	}

	/*
	 * The HTTP port number of the ObveTix REST API server. Example: 80
	 */
	public int getPort()
	{
		return _port;
	}
	public int setPort(int port)
	{
		_port = port;
		return port;
	}

	/*
	 * The default REST API query timeout, in seconds
	 */
	public int getTimeout()
	{
		return _timeout;
	}
	public int setTimeout(int timeout)
	{
		_timeout = timeout;
		return timeout;
	}

	/*
	 * A unix time stamp of where to start a data query from (as in: get at least _periods of data after this time stamp).
	 */
	public int getStartTime()
	{
		return _starttime;
	}
	public int setStartTime(int time)
	{
		_starttime = time;
		return time;
	}

	/*
	 * Your Access Key Token will be supplied to you.
	 */
	public String getAppID()
	{
		return _app_id;
	}
	/**
	 * getAccessKey and setAccessKey are aliases for getAppID and setAppID and share the same
	 * _app_id field.
	 */
	public String getAccessKey()
	{
		return getAppID();
	}
	public String setAppID(String app_id)
	{
		return _app_id = app_id;
	}
	public String setAccessKey(String app_id)
	{
		return setAppID(app_id);
	}

	/*
	 * Symbol being requested. Example: "EURUSD"
	 */
	public String getSymbol()
	{
		return _symbol;
	}
	public String setSymbol(String symbol)
	{
		_symbol = symbol;
		return symbol;
	}

	/*
	 * Time period interval requested, in seconds.
	 * 3600 = Hour candle, 60 = Minute candle, 1 = Tick
	 */
	public int getInterval()
	{
		return _interval;
	}
	public int setInterval(int interval)
	{
		_interval = interval;
		return interval;
	}

	/*
	 * Number of intervals of data requested
	 * Example: 24 with an interval of 3600 returns a day's worth of hourly candles
	 */
	public int getPeriods()
	{
		return _periods;
	}
	public int setPeriods(int periods)
	{
		_periods = periods;
		return periods;
	}

	/*
	 * Price points requested by your application:
	 * bid, ask, mid, bid,ask, bid,ask,mid
	 */
	public String getPrice()
	{
		return _price;
	}
	public String setPrice(String price)
	{
		_price = price;
		return price;
	}

	/*
	 * Output display fields: ohlcv, or "" for a default set of data
	 */
	public String getFields()
	{
		return _fields;
	}
	public String setFields(String fields)
	{
		return _fields = fields;
	}

	/*
	 * Licensed TOS Agreement: agree = 1, disagree = 0.
	 */
	public int setAgree(int agree)
	{
		_agree = agree;
		return agree;
	}
	public int getAgree()
	{
		return _agree;
	}

	/*
	 * 1 == Do not collect use Statistics,
	 * 0 == Collect Statistics.
	 */
	public int setNoStats(int no_stats)
	{
		_no_stats = no_stats;
		return no_stats;
	}
	public int getNoStats()
	{
		return _no_stats;
	}

	/*
	 * The number of quotes returned by the last request
	 */
	public int getNumQuotes()
	{
		// Counts the rows getData kept; a request that failed or returned no data rows gives 0
		// because getData clears the list first.
		return _quotes.size();
	}

	/*
	 * The status of the last request, "OK" for a successfull request
	 */
	public String getStatus()
	{
		return _response_status;
	}

	/*
	 * Alphanumeric error code reported by the server during the last request.
	 */
	public String getErrorCode()
	{
		return _response_error_code;
	}

	/*
	 * Natural language Error Message caused during the last request.
	 */
	public String getErrorMessage()
	{
		return _response_error_message;
	}

	/*
	 * API version number reported by the server.
	 */
	public String getAPIVersion()
	{
		return _response_api_version;
	}

	/*
	 * The copyright notice of ObveTix.net
	 */
	public String getCopyright()
	{
		return _response_copyright;
	}

	/*
	 * The ObveTix.net web address.
	 */
	public String getWebsite()
	{
		return _response_website;
	}

	/*
	 * A notice about the allowance to use ObveTix.net commercially or redistribute its code.
	 */
	public String getRedistribution()
	{
		return _response_redistribution;
	}

	/*
	 * The License type of ObveTix.net
	 */
	public String getLicense()
	{
		return _response_license;
	}

	/*
	 * A combination of the license and the redistribution notice.
	 */
	public String getLicenseInfo()
	{
		// Joins the two getData-filled fields with one space and does no null check on either.
		return getLicense() + " " + getRedistribution();
	}

	/*
	 * The usage limits period for the Access Key Token used in the last request. Example: "per month", "per day"
	 */
	public String getAccessPeriod()
	{
		return _response_access_period;
	}

	/*
	 * The maximum number of API calls allowed per _response_access_period for the Access Key Token used in the last request.
	 */
	public int getAccessPerPeriod()
	{
		return _response_max_access;
	}

	/*
	 * The number of times the Access Key Token was used in the current _response_access_period so far for the credentials used.
	 */
	public int getAccessThisPeriod()
	{
		return _response_access_count;
	}

	/*
	 * The number of times the Access Key Token is left avaible to use within the current Access Period  _response_access_period.
	 */
	public int getAccessPeriodRemaining()
	{
		return _response_access_remaining;
	}

	/*
	 * The current Date and Time that _response_access_period began for your Access Key Token usage limits.
	 */
	public String getAccessPeriodBegan()
	{
		return _response_access_period_began;
	}

	/*
	 * The upcoming Date and Time that _response_access_period begins again.
	 */
	public String getAccessPeriodStarts()
	{
		return _response_access_period_starts;
	}

	/*
	 * Make an HTTP GET request to the REST API server and read its response into a StringBuilder.
	 * The request call will get data from the source and return it as a String, or set the error result.
	 * The data String content portion is parsed afterwards by the caller.
	 * String query_string: The REST call parameters
	 * Return String: The response data string from the call, or the error message.
	 */
	private String doRequest(String query_string)
	{
		// Every failure path returns a message string instead of the body and leaves
		// _response_code at 0, so callers tell success from failure by checking the code, not the
		// returned text.
		if (_debug) System.out.println(" ObveTix.doRequest: ");
		// init result vars

		_response_code             = 0;
		// These per-request results are reset first, so an early error return never leaves values
		// from an earlier call in them.
		_response_status           = "";
		_response_error_code       = "";
		_response_headers          = new StringBuilder(256);
		_response_content          = new StringBuilder(512);
		_response_error_message    = "";

		String host      = getHostname();  // URL of the HTTP request
		int    port      = getPort();      // The HTTP port

		// fail on empty or invalid host names
		if (host == null)
		{
			// Each validation failure below stores its message in _response_error_message, prints
			// it and returns it, without opening a connection.
			_response_error_message = "Invalid hostName: " + host;
            System.out.println(_response_error_message);
            return _response_error_message;
		}
		URL url;
		try
		{
			 url = new URL(host);
		}
		catch (Exception e)
		{
			_response_error_message = "Unable to parse URL: " + host;
            System.out.println(_response_error_message);
            return _response_error_message;
		}
		// A URL such as "http:" parses without error but has an empty host, so this separate check
		// is needed before the DNS lookup.
		if (url.getHost().equals(""))
		{
			_response_error_message = "Missing Host: " + host;
            System.out.println(_response_error_message);
            return _response_error_message;
		}
		if (url.getProtocol().equals(""))
		{
			_response_error_message = "Missing scheme: " + host;
            System.out.println(_response_error_message);
            return _response_error_message;
		}

		// parts of the URL for the request, we'll use the host for DNS lookup
		String url_host  = url.getHost();
		String url_proto = url.getProtocol();
		String req_host = url_host;
		String http_host = url_proto + "://" + url_host;
		// With the default port 80 the Host header is just the host name; with port 8080 both
		// req_host and http_host get ":8080" appended, and the socket connects to 8080.
		if (port > 0 && port != 80)
		{
			http_host      += ":" + port;
			req_host       += ":" + port;
		}

		// add license agreement and statistics opt-out
		if (getAgree() == 1)
			query_string += "/atos-Y";
		// After these two flags, the client version, "/al-ja" and "/xr-" followed by Math.random()
		// are always appended, so no two request paths are identical.
		if (getNoStats() == 1)
			query_string += "/ns-Y";

		// Add client version
		query_string += "/cv-" + _version;

		// add the client language parameter
		query_string += "/al-ja";

		// add a random number to each request
		query_string += "/xr-" + Math.random();

		// For example, getData with the defaults builds
		// "data/<app_id>/s-EURUSD/n-1/i-3600/p-mid/f-csv", and the segments added above come after
		// it.
		if (_debug) System.out.println(" Request: " + http_host + "/" + query_string);

		// get our HTTP client request string
		String get       = "GET /" + query_string + " HTTP/1.1\nConnection: close\nUser-Agent: ObveTix-Java-" + _version + ")\nHost: " + req_host + "\nContent-Length: 0\nAccept: text/html, image/jpeg, image/png, text/*, image/*, */*\nAccept-Encoding: identity\nAccept-Charset: utf-8, utf-8;q=0.5, *;q=0.5\n\n";

		// connect here: using the host field
        InetAddress inetAddy = null;
        try
		{
			if (_debug) System.out.println(" Looking up DNS for: " + url_host);

			// Only the host name is resolved here; the scheme takes no part in the connection,
			// which is always a plain socket to the resolved address and _port.
			inetAddy = InetAddress.getByName(url_host);
		}
		catch (UnknownHostException exNotFound)
		{
			_response_error_message = "Couldn't get Internet address: Unknown host: " + url_host;
            System.out.println(_response_error_message);
            return _response_error_message;
		}

        Socket     mySocket = null;
        PrintWriter myOut   = null;
        BufferedReader myIn = null;

        try
		{
            // Each stream is opened in order, so if a later step throws IOException the socket may
            // already exist, which is why the handler below closes it when it is not null.
            mySocket = new Socket(inetAddy, port);
            // Without this read timeout a silent server would block readLine below indefinitely;
            // with it a stalled read throws and is reported through the read-error branch.
            mySocket.setSoTimeout(getTimeout() * 1000);
            myOut = new PrintWriter(mySocket.getOutputStream(), true);
            myIn = new BufferedReader(new InputStreamReader(mySocket.getInputStream()));
        }
		catch (UnknownHostException e)
		{
            _response_error_message = "Don't know about host: " + http_host;
            System.err.println(_response_error_message);
            return _response_error_message;
        }
		catch (IOException e)
		{
            _response_error_message = "Couldn't get I/O for the connection to: " + http_host;
            System.err.println(_response_error_message);
			if (mySocket != null)
			{
				try
				{
					mySocket.close();
				}
				catch (IOException ex)
				{
					// the error above is the one reported
				}
			}
            return _response_error_message;
        }

        // Do the HTTP GET request
		try
		{
			// The request carries "Connection: close", so the server ends the stream after its
			// reply and the read loop below stops when readLine returns null.
			myOut.println(get);

			if (_debug) System.out.println(" Sending Request to: " + inetAddy);

			// Lines before the first empty line are headers and everything after it is body,
			// following HTTP message layout.
			boolean atBody = false;
			String ln;
			while ((ln = myIn.readLine()) != null)
			{
				if (atBody)
				{
					// Only body lines longer than six characters are kept, each followed by "\n",
					// so shorter body lines never reach the parsers.
					if (ln.length() > 6) { _response_content.append(ln);
										  _response_content.append("\n"); }
				}
				else if (ln.equals(""))
					atBody = true;
				else
				{
					_response_headers.append(ln);
					_response_headers.append("\n");
				}
			}
        }
		catch (IOException e)
		{
            _response_error_message = "Couldn't read I/O for the connection to: " + http_host + " Reason: " + e;
            System.err.println(_response_error_message);
			try
			{
				// The socket is closed before returning so a failed read does not leave the
				// connection open.
				mySocket.close();
			}
			catch (IOException ex)
			{
				// the error above is the one reported
			}
            return _response_error_message;
		}

		// close the connection
		try
		{
			// A failure while closing discards the already read body and returns an error message
			// with _response_code still 0.
			myOut.close();
			myIn.close();
			mySocket.close();
        }
		catch (IOException e)
		{
            _response_error_message = "Couldn't close I/O from connection to: " + http_host;
            System.err.println(_response_error_message);
            return _response_error_message;
        }

		// grab the first result code from the HTTP request
		int codePos = _response_headers.indexOf("HTTP/1.1");
		if (codePos > -1)
		{
			// The three digits after "HTTP/1.1 " are parsed, so "HTTP/1.1 200 OK" gives codePos 0
			// and substring(9, 12) "200". A status line without "HTTP/1.1" leaves the code at 0,
			// and every caller then skips parsing.
			_response_code = Integer.parseInt(_response_headers.substring(codePos + 9, codePos + 12), 10);
		}
		if (_debug) System.out.println(" Finished Request to: " + inetAddy + "\n  _response_code: " + _response_code + "\n  _response_headers:\n" + _response_headers + "\n  _response_content:\n" + _response_content);

		// return the result
		return  _response_content.toString();
	}

	/*
	 * Return a list of all the symbols avilable for querying
	 * boolean flush_cache: If false, then already fetched symbols are returned, rather
	 * than re-quering the service. True forces a re-query.
	 * return HashMap<String, HashMap> The list of all symbols avilable
	 */
	public HashMap getAvailableSymbols(boolean flush_cache)
	{
		// Alias that shares the cache with getSymbols.
		return getSymbols(flush_cache);
	}

	public HashMap getSymbols(boolean flush_cache)
	{
		// Clearing forces the request below because the cache test checks only for an empty map.
		if (flush_cache)
		{
			_all_symbols.clear();
		}

		// The service is queried only when the map is empty, so an empty reply leaves it empty and
		// the next call asks the server again.
		if (_all_symbols.size() < 1)
		{
			// Make the request URL: HOST + "symbols/" + _app_id
			StringBuilder query_string = new StringBuilder("symbols/");
			query_string.append(getAppID());

			// Make the request and get the (CSV string) result
			String result = doRequest(query_string.toString());

			// Only for 200 and better response codes
			if (_response_code >= 200)
			{
				// A reply that failed in doRequest never gets here, because _response_code is
				// still 0 in that case.
				String[] symbols = result.split("\\n");
				boolean got_error = false;

				// Starts at index 1, so the first line of the body is always skipped.
				for (int i = 1; i < symbols.length; i++)
				{
					if (_debug) System.out.println(" getSymbols() symbols[" + i + "] " + symbols[i]);

					// start always split by Commas
					String[] symbol = symbols[i].split(",");
					if (symbol.length > 0)
					{
						// Rows with seven or more fields are symbol records; extra fields beyond
						// the seventh are ignored, and a later row with the same first field
						// replaces the earlier one.
						if (symbol.length >= 7)  // full blown symbol list CSV data row
						{
							// make a Symbol HashMap row
							HashMap<String, String>s = new HashMap<String, String>(7, 7);
							s.put("symbol",       symbol[0]);
							s.put("title",        symbol[1]);
							s.put("decimals",     symbol[2]);
							s.put("base_symbol",  symbol[3]);
							s.put("base_title",   symbol[4]);
							s.put("quote_symbol", symbol[5]);
							s.put("quote_title",  symbol[6]);

							// use the symbol as the key to store by
							_all_symbols.put(symbol[0], s);
						}
						else if (symbol[0].equals("\"Status\""))
						{
							// Any Status or error row sets got_error, even a Status of "OK", so
							// the server's own status value is kept instead of being overwritten
							// below.
							got_error       = true;
							_response_status = symbol[1].replaceAll("\"", "");
						}
						else if (symbol[0].equals("\"Error Code\""))
						{
							got_error             = true;
							_response_error_code   = symbol[1].replaceAll("\"", "");
						}
						else if (symbol[0].equals("\"Error Message\""))
						{
							got_error             = true;
							_response_error_message = symbol[1].replaceAll("\"", "");
						}
					}
				}
				// Status is also set to "OK" when every row was skipped, for instance on a body
				// with only one line.
				if (got_error == false)
					_response_status = "OK";
			}
		}
		// The returned map is the field itself, so a later call with flush_cache true clears the
		// map the caller is holding.
		return _all_symbols;
	}

	/*
	 * Return a list of all the intervals avilable for querying
	 * boolean flush_cache: If false, then already fetched intervals are returned, rather
	 * than re-quering the service. True forces a re-query.
	 * return HashMap<String, HashMap> The list of all intervals avilable
	 */
	public HashMap getAvailableIntervals(boolean flush_cache)
	{
		return getIntervals(flush_cache);
	}

	public HashMap getIntervals(boolean flush_cache)
	{
		if (flush_cache)
		{
			_all_intervals.clear();
		}

		// Same caching rule as getSymbols: only an empty map triggers a request.
		if (_all_intervals.size() < 1)
		{
			// Make the request URL: HOST + "intervals/" + _app_id
			StringBuilder query_string = new StringBuilder("intervals/");
			query_string.append(getAppID());

			// Make the request and get the (CSV string) result
			String result = doRequest(query_string.toString());

			// Only for 200 and better response codes
			if (_response_code >= 200)
			{
				String[] intervals = result.split("\\n");
				boolean got_error = false;

				// The first body line is skipped here as well.
				for (int i = 1; i < intervals.length; i++)
				{
					if (_debug) System.out.println(" getIntervals() intervals[" + i + "] " + intervals[i]);

					// start always split by Commas
					String[] interval = intervals[i].split(",");
					if (interval.length > 0)
					{
						// Unlike getSymbols, every row that is not a status or error row becomes
						// an interval entry, keyed by its first field and titled by its second.
						if (interval[0].equals("\"Status\""))
						{
							got_error             = true;
							_response_status        = interval[1].replaceAll("\"", "");
						}
						else if (interval[0].equals("\"Error Code\""))
						{
							got_error             = true;
							_response_error_code    = interval[1].replaceAll("\"", "");
						}
						else if (interval[0].equals("\"Error Message\""))
						{
							got_error             = true;
							_response_error_message = interval[1].replaceAll("\"", "");
						}
						else
						{
							// make an Interval HashMap row
							HashMap<String, String>in = new HashMap<String, String>(3, 3);
							in.put("interval",       interval[0]);
							in.put("title",        interval[1]);

							// use the interval as the key to store by
							_all_intervals.put(interval[0], in);
						}
					}
				}
				if (got_error == false)
					_response_status = "OK";
			}
		}
		return _all_intervals;
	}

	/*
	 * Returns a disposable Token for the _app_id and timeout provided.
	 * Request path: token/<app_id>/tto-<timeout>
	 * int timeout: The duration that the new temporary token will be good for; 0 or less omits it.
	 * return String A disposable temporary Token, or null if none could be generated from the _app_id.
	 */
	public String getToken(int timeout)
	{
		// Make the request URL: HOST + "token/" + _app_id (+ "/tto-" + timeout)
		StringBuilder query_string = new StringBuilder("token/");
		query_string.append(getAppID());
		// For example, timeout 300 gives "token/<app_id>/tto-300", while 0 or a negative value
		// sends only "token/<app_id>".
		if (timeout > 0)
		{
			query_string.append("/tto-");
			query_string.append(timeout);
		}

		String token = null;

		// Make the request and get the result
		String result = doRequest(query_string.toString());

		// Only for 200 and better response codes
		if (_response_code >= 200)
		{
			String[] rows = result.split("\\n");

			// Skips the first body line, then scans every remaining row; if several TOKEN rows
			// appear, the last one wins.
			for (int i = 1; i < rows.length; i++)
			{
				if (_debug) System.out.println(" getToken() rows[" + i + "] " + rows[i]);

				// start always split by Commas
				String[] row = rows[i].split(",");
				if (row.length > 0)
				{
					if (row[0].equals("\"Status\""))
					{
						_response_status = row[1].replaceAll("\"", "");
					}
					else if (row[0].equals("\"Error Code\""))
					{
						_response_error_code    = row[1].replaceAll("\"", "");
					}
					else if (row[0].equals("\"Error Message\""))
					{
						_response_error_message = row[1].replaceAll("\"", "");
					}
					else if (row[0].equals("\"TOKEN\""))
					{
						token         = row[1].replaceAll("\"", "");
					}
				}
			}
		}
		// Stays null on any request failure or when no TOKEN row arrived; unlike getSymbols, this
		// method never sets the status to "OK" itself.
		return token;
	}

	/*
	 * Convert a value into another currency using the latest known Quote rate.
	 * Request path: convert/<app_id>/<convert_value>/<convert_from>/<convert_to>
	 * String convert_from: The currency code to convert from, example: USD, EUR
	 * String convert_to: The currency code to convert to, example: USD, EUR
	 * float convert_value: The currency amount you wish to convert.
	 * return HashMap A HashMap of the conversion data, empty if none was returned.
	 */
	public HashMap getConversion(String convert_from, String convert_to, float convert_value)
	{
		// Make the request URL: HOST + "convert/" + _app_id + "/" + convert_value + "/" + convert_from + "/" + convert_to
		StringBuilder query_string = new StringBuilder("convert/" + getAppID());

		query_string.append("/");
		// The float is written with StringBuilder's float formatting, so getConversion("EUR",
		// "USD", 100f) builds "convert/<app_id>/100.0/EUR/USD".
		query_string.append(convert_value);
		query_string.append("/");
		query_string.append(convert_from);
		query_string.append("/");
		query_string.append(convert_to);

		HashMap<String, String> conversion = new HashMap<String, String>();

		// Make the request and get the (CSV string) result
		String result = doRequest(query_string.toString());

		// Only for 200 and better response codes
		if (_response_code >= 200)
		{
			String[] rows = result.split("\\n");
			boolean in_data = false;

			// Scans from the first line and treats only rows between "QUOTE START" and "QUOTE END"
			// as data.
			for (int i = 0; i < rows.length; i++)
			{
				String[] row = rows[i].split(",");

				if (row[0].equals("QUOTE START"))
				{
					in_data = true;
				}
				else if (row[0].equals("QUOTE END"))
				{
					in_data = false;
				}
				else if (in_data)
				{
					// The first data row fills all seven keys and is returned at once, so later
					// rows, including any status rows after it, are never read.
					conversion.put("symbol",           row[0]);
					conversion.put("title",            row[1]);
					conversion.put("convert_from",     row[2]);
					conversion.put("convert_to",       row[3]);
					conversion.put("convert_value",    row[4]);
					conversion.put("conversion_rate",  row[5]);
					conversion.put("conversion_value", row[6]);
					return conversion;
				}
				else
				{
					if (row[0].equals("\"Status\""))
						_response_status = row[1].replaceAll("\"", "");
					else if (row[0].equals("\"Error Code\""))
						_response_error_code = row[1].replaceAll("\"", "");
					else if (row[0].equals("\"Error Message\""))
						_response_error_message = row[1].replaceAll("\"", "");
				}
			}
		}
		// Reached only when no data row was found; the map is then empty and the status or error
		// fields hold what the server sent.
		return conversion;
	}

	/*
	 * Return the quotes fetched by the last getData() call, without a new request.
	 */
	public ArrayList getDataCached()
	{
		// Performs no request and returns the same list getData fills, which is empty after a
		// failed getData.
		return _quotes;
	}

	/*
	 * Get an ArrayList of HashMaps.
	 * It will get and use the currently set API access Token, Symbol, Interval, number of Periods and price points to represent.
	 * The Start Time may also be used, set via setStartTime().
	 * If any of these have't been set, the defaults in the constructor will be in effect.
	 * return ArrayList The list of quotes returned by the request.
	 */
	public ArrayList getData()
	{
		// Clearing the list before the request means a failed request leaves no stale quotes
		// behind.
		_cache = null;
		_quotes.clear();

		// Get the requested prices
		String price  = getPrice();
		// Get the requested fields
		String fields = getFields();

		// the ObveTix query parameters
		// start with the app_id Access Key Token
		StringBuilder query_string = new StringBuilder("data/" + getAppID());

		// start time is only sent when set via setStartTime()
		if (getStartTime() > 1)
		{
			// A start time of 0 or 1 is never sent.
			query_string.append("/st-");
			query_string.append(getStartTime());
		}

		query_string.append("/s-");
		query_string.append(getSymbol());

		// periods comes set from the constructor
		query_string.append("/n-");
		query_string.append(getPeriods());
		// interval comes set from the constructor
		query_string.append("/i-");
		query_string.append(getInterval());
		// price comes set from the constructor
		query_string.append("/p-");
		query_string.append(price);
		// request CSV output
		query_string.append("/f-csv");
		// Only set a field filter for OHLCV
		if (fields.equals("ohlcv"))
		{
			// Any fields value other than exactly "ohlcv", including the default empty string,
			// adds no "/fd-" segment.
			query_string.append("/fd-");
			query_string.append(fields);
		}

		// Make the request and get the (CSV string) result
		String result = doRequest(query_string.toString());

		// Only for 200 and better response codes
		if (_response_code >= 200)
		{
			// Error message strings from doRequest never reach _cache, because their code is still
			// 0.
			_cache = result;
		}

		// Bodies of ten characters or fewer are ignored entirely, so neither quotes nor status
		// fields are parsed from them.
		if (_cache != null && _cache.length() > 10)
		{
			String[] quotes  = _cache.split("\n");
			boolean  in_data = false;

			// Data rows count only inside a QUOTE START/QUOTE END block; every other row is
			// checked against the status and disclosure labels below.
			for (int i = 0; i < quotes.length; i++)
			{
				// Each block is split my Commas
				String[] quote = quotes[i].split(",");
				// We look for these block start markers
				if (quote[0].equals("QUOTE START"))
				{
					in_data = true;
				}
				// or the end of the block of data
				else if (quote[0].equals("QUOTE END"))
				{
					in_data = false;
				}
				else if (in_data)
				{
					// we have at least one price item
					if (quote.length > 1)
					{
						// make an HashMap row
						HashMap<String, String>q = new HashMap<String, String>(8, 8);
						// Tick rows place the requested prices from index 3 on. For price
						// "bid,ask" and the row "EURUSD,Euro,1700000000,1.10,1.11" (five fields)
						// this gives bid 1.10 and ask 1.11. When the field count does not match
						// the price option, only symbol, title and time are kept.
						if (getInterval() == 1 && quote.length > 3) // tick data uses the requested prices from the 4th field on
						{
							q.put("symbol",       quote[0]);
							q.put("title",        quote[1]);
							q.put("time",         quote[2]);
							if (price.equals("bid"))
								q.put("bid",          quote[3]);
							else if (price.equals("ask"))
								q.put("ask",          quote[3]);
							else if (price.equals("mid"))
								q.put("mid",          quote[3]);
							else if (price.equals("bid,ask") && quote.length == 5)
							{
								q.put("bid",          quote[3]);
								q.put("ask",          quote[4]);
							}
							else if (price.equals("bid,ask,mid") && quote.length == 6)
							{
								q.put("bid",          quote[3]);
								q.put("ask",          quote[4]);
								q.put("mid",          quote[5]);
							}
						}
						else if (quote.length >= 7) // pick the OHLC fields normal for everything else but tick data
						{
							// Interval values other than 1 need at least seven fields, read in
							// order as symbol, title, time, open, high, low and close.
							q.put("symbol",       quote[0]);
							q.put("title",        quote[1]);
							q.put("time",         quote[2]);
							q.put("open",         quote[3]);
							q.put("high",         quote[4]);
							q.put("low",          quote[5]);
							q.put("close",        quote[6]);
							// A seven-field row has no volume column, so "0" is stored to keep the
							// key present in every candle map.
							q.put("volume",       quote.length >= 8 ? quote[7] : "0");
						}

						// only keep rows that produced fields
						if (q.size() > 0)
						{
							// Tick rows always produce at least three keys, so the empty-map check
							// here drops only candle rows with fewer than seven fields and tick
							// rows with fewer than four.
							_quotes.add(q);
							if (_debug) System.out.println("PUSH DATA: " + quotes[i] + "\n");
						}
					}
				}
				// Error messages
				else if (quote[0].equals("\"Status\""))
				{
					// These labels are matched with their surrounding double quotes, and the value
					// is stored with every double quote removed.
					_response_status = quote[1].replaceAll("\"", "");
				}
				else if (quote[0].equals("\"Error Code\""))
				{
					_response_error_code = quote[1].replaceAll("\"", "");
				}
				else if (quote[0].equals("\"Error Message\""))
				{
					_response_error_message = quote[1].replaceAll("\"", "");
				}
					// Disclosure data
				else if (quote[0].equals("\"Version\""))
				{
					_response_api_version = quote[1].replaceAll("\"", "");
				}
				else if (quote[0].equals("\"Copyright\""))
				{
					_response_copyright = quote[1].replaceAll("\"", "");
				}
				else if (quote[0].equals("\"Website\""))
				{
					_response_website = quote[1].replaceAll("\"", "");
				}
				else if (quote[0].equals("\"Redistribution\""))
				{
					_response_redistribution = quote[1].replaceAll("\"", "");
				}
				else if (quote[0].equals("\"License\""))
				{
					_response_license = quote[1].replaceAll("\"", "");
				}
				else if (quote[0].equals("\"Access Period\""))
				{
					_response_access_period = quote[1].replaceAll("\"", "");
				}
				else if (quote[0].equals("\"Access Limit\""))
				{
					// The three access counters are parsed with Integer.parseInt after removing
					// quotes, so a non-numeric value throws NumberFormatException out of getData.
					_response_max_access = Integer.parseInt(quote[1].replaceAll("\"", ""));
				}
				else if (quote[0].equals("\"Access Count\""))
				{
					_response_access_count = Integer.parseInt(quote[1].replaceAll("\"", ""));
				}
				else if (quote[0].equals("\"Access Remaining\""))
				{
					_response_access_remaining = Integer.parseInt(quote[1].replaceAll("\"", ""));
				}
				else if (quote[0].equals("\"Period Start\""))
				{
					// The value spans the second and third comma-separated fields, which are
					// joined with one space; the same applies to "Next Period" below.
					_response_access_period_began = quote[1].replaceAll("\"", "") + " " + quote[2].replaceAll("\"", "");
				}
				else if (quote[0].equals("\"Next Period\""))
				{
					_response_access_period_starts = quote[1].replaceAll("\"", "") + " " + quote[2].replaceAll("\"", "");
				}

			}
		}
		// Return the list of quotes got
		return _quotes;
	}
}
