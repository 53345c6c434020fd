/*
 * A stand-in for the ObveTix REST API server, not the real one: it lets the library, its example and its
 * tests run on this machine. It serves the symbols, access keys and ticks of the data files beside it
 * (symbols.csv, keys.csv, ticks.csv), counts each key's requests per UTC day, hands out tokens, and
 * computes conversions, ticks and candles from those ticks.
 * Start it from the project's root: java stubs/ObveTixServer.java [port]   (default 8080)
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class ObveTixServer
{
	private static final List<Integer> _intervals  = List.of(1, 60, 3600, 86400);
	private static final String[] _interval_titles = {"Ticks", "Minute", "Hour", "Day"};
	private static final long     _token_seconds   = 3600;    // life of a token asked for without "tto-"

	private static LinkedHashMap<String, String[]> _symbols      = new LinkedHashMap<String, String[]>();  // symbol -> its seven fields
	private static HashMap<String, Integer>        _limits       = new HashMap<String, Integer>();         // access key -> requests per UTC day
	private static HashMap<String, List<String[]>> _ticks        = new HashMap<String, List<String[]>>();  // symbol -> ticks (time, bid, ask) in time order
	private static HashMap<String, String>         _token_keys   = new HashMap<String, String>();          // token -> the access key it stands for
	private static HashMap<String, Long>           _token_expiry = new HashMap<String, Long>();            // token -> unix time it runs out
	private static HashMap<String, Integer>        _counts       = new HashMap<String, Integer>();         // access key + " " + UTC day -> requests

	/*
	 * A refused request: its HTTP status, error code and error message.
	 */
	private static class Refusal extends Exception
	{
		private int    _status;
		private String _code;

		Refusal(int status, String code, String message)
		{
			super(message);
			_status = status;
			_code   = code;
		}
	}

	/*
	 * Read the data files, then answer one connection at a time.
	 */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		for (String[] row : readCsv("symbols.csv"))
			_symbols.put(row[0], row);
		for (String[] row : readCsv("keys.csv"))
			_limits.put(row[0], Integer.parseInt(row[1]));
		for (String[] row : readCsv("ticks.csv"))
			_ticks.computeIfAbsent(row[0], s -> new ArrayList<String[]>()).add(new String[] {row[1], row[2], row[3]});
		for (List<String[]> ticks : _ticks.values())
			ticks.sort((a, b) -> Long.compare(Long.parseLong(a[0]), Long.parseLong(b[0])));

		try (ServerSocket server = new ServerSocket(port))
		{
			System.out.println("ObveTix stand-in server listening on port " + port);
			while (true)
			{
				try (Socket client = server.accept())
				{
					serve(client);
				}
				catch (IOException e)
				{
					System.out.println("Connection failed: " + e);
				}
			}
		}
	}

	/*
	 * The rows of a data file in stubs/, without its "#" comment lines.
	 */
	private static List<String[]> readCsv(String name) throws IOException
	{
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs", name), StandardCharsets.UTF_8))
		{
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split(","));
		}
		return rows;
	}

	/*
	 * Read one GET request, print its path and write the answer, then let the client close first.
	 */
	private static void serve(Socket client) throws IOException
	{
		client.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		String request = in.readLine();
		if (request == null)
			return;
		boolean gzip = false;
		String line;
		while ((line = in.readLine()) != null && !line.isEmpty())
		{
			// of the headers, only the encodings that the client accepts are needed: gzip is honoured, as the real server does
			if (line.regionMatches(true, 0, "Accept-Encoding:", 0, 16))
				gzip = List.of(line.substring(16).replaceAll(";[^,]*|\\s", "").split(",")).contains("gzip");
		}
		String[] parts = request.split(" ");
		String path = parts.length > 1 ? parts[1] : "";
		System.out.println(path);

		int status = 200;
		String body;
		try
		{
			body = answer(path.replaceFirst("^/", "").split("/"));
		}
		catch (Refusal r)
		{
			status = r._status;
			body = "Name,Value\n" + row("Status", "Error") + row("Error Code", r._code) + row("Error Message", r.getMessage());
		}
		byte[] content = body.getBytes(StandardCharsets.UTF_8);
		if (gzip)
		{
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream zip = new GZIPOutputStream(zipped))
			{
				zip.write(content);
			}
			content = zipped.toByteArray();
		}
		OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.1 " + status + " " + reason(status) + "\r\nContent-Type: text/csv\r\n" + (gzip ? "Content-Encoding: gzip\r\n" : "")
			+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.flush();
		client.shutdownOutput();
		while (in.read() != -1)
		{
			// what the client still sends is read, so that closing sends no reset
		}
	}

	private static String reason(int status)
	{
		switch (status)
		{
			case 200: return "OK";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 404: return "Not Found";
			default:  return "Too Many Requests";
		}
	}

	/*
	 * A CSV row of quoted fields.
	 */
	private static String row(String... fields)
	{
		return "\"" + String.join("\",\"", fields) + "\"\n";
	}

	/*
	 * The body for the path segments: <request>/<app_id>/..., or a Refusal.
	 */
	private static String answer(String[] segments) throws Refusal
	{
		String request = segments[0];
		if (segments.length < 2 || !List.of("symbols", "intervals", "token", "convert", "data").contains(request))
			throw new Refusal(404, "UNKNOWN_REQUEST", "Unknown request: " + request);

		LocalDate day = LocalDate.now(ZoneOffset.UTC);
		String key = accessKey(segments[1], day);

		// the "name-value" segments after the app_id
		HashMap<String, String> named = new HashMap<String, String>();
		for (int i = 2; i < segments.length; i++)
		{
			int dash = segments[i].indexOf('-');
			if (dash > 0)
				named.put(segments[i].substring(0, dash), segments[i].substring(dash + 1));
		}

		try
		{
			if (request.equals("symbols"))
			{
				StringBuilder body = new StringBuilder("Symbol,Title,Decimals,Base Symbol,Base Title,Quote Symbol,Quote Title\n" + row("Status", "OK"));
				for (String[] symbol : _symbols.values())
					body.append(String.join(",", symbol)).append("\n");
				return body.toString();
			}
			if (request.equals("intervals"))
			{
				StringBuilder body = new StringBuilder("Interval,Title\n" + row("Status", "OK"));
				for (int i = 0; i < _intervals.size(); i++)
					body.append(_intervals.get(i)).append(",").append(_interval_titles[i]).append("\n");
				return body.toString();
			}
			if (request.equals("token"))
			{
				long seconds = named.containsKey("tto") ? Long.parseLong(named.get("tto")) : _token_seconds;
				String token = UUID.randomUUID().toString().replace("-", "");
				_token_keys.put(token, key);
				_token_expiry.put(token, System.currentTimeMillis() / 1000 + seconds);
				return "Name,Value\n" + row("Status", "OK") + row("TOKEN", token);
			}
			if (request.equals("convert"))
			{
				if (segments.length < 5)
					throw new Refusal(400, "UNKNOWN_REQUEST", "Unknown request: convert needs a value, a from and a to currency");
				return convert(new BigDecimal(segments[2]), segments[3], segments[4]);
			}
			return data(key, day, named);
		}
		catch (NumberFormatException e)
		{
			throw new Refusal(400, "UNKNOWN_REQUEST", "Unknown request: a number is malformed");
		}
	}

	/*
	 * The access key that an app_id is or a live token stands for, with this request counted for it today.
	 */
	private static String accessKey(String app_id, LocalDate day) throws Refusal
	{
		String key = app_id;
		Long expiry = _token_expiry.get(app_id);
		if (expiry != null && expiry > System.currentTimeMillis() / 1000)
			key = _token_keys.get(app_id);
		if (!_limits.containsKey(key))
			throw new Refusal(401, "BAD_APP_ID", "Unknown or expired app_id or token");

		int count = _counts.getOrDefault(key + " " + day, 0);
		if (count >= _limits.get(key))
			throw new Refusal(429, "LIMIT_REACHED", "The access limit of this key is used up until the next period");
		_counts.put(key + " " + day, count + 1);
		return key;
	}

	/*
	 * The mid price of a tick (time, bid, ask).
	 */
	private static BigDecimal mid(String[] tick)
	{
		return new BigDecimal(tick[1]).add(new BigDecimal(tick[2])).divide(BigDecimal.valueOf(2));
	}

	/*
	 * The mid price of the latest tick of a symbol.
	 */
	private static BigDecimal latestMid(String symbol)
	{
		List<String[]> ticks = _ticks.get(symbol);
		return mid(ticks.get(ticks.size() - 1));
	}

	/*
	 * A value converted at the latest mid of FROMTO, or at 1 over that of TOFROM.
	 */
	private static String convert(BigDecimal value, String from, String to) throws Refusal
	{
		String symbol = from + to;
		BigDecimal rate;
		if (_ticks.containsKey(symbol))
			rate = latestMid(symbol);
		else if (_ticks.containsKey(to + from))
		{
			symbol = to + from;
			rate = BigDecimal.ONE.divide(latestMid(symbol), 10, RoundingMode.HALF_UP);
		}
		else
			throw new Refusal(404, "UNKNOWN_PAIR", "Unknown currency pair: " + from + "/" + to);

		return "Symbol,Title,From,To,Value,Rate,Converted\n" + row("Status", "OK") + "QUOTE START\n"
			+ String.join(",", symbol, _symbols.get(symbol)[1], from, to, value.toPlainString(),
				rate.stripTrailingZeros().toPlainString(), value.multiply(rate).stripTrailingZeros().toPlainString())
			+ "\nQUOTE END\n";
	}

	/*
	 * Ticks (interval 1) or candles of the symbol: the first n at or after "st-", else the last n.
	 */
	private static String data(String key, LocalDate day, HashMap<String, String> named) throws Refusal
	{
		String symbol = named.getOrDefault("s", "");
		if (!_symbols.containsKey(symbol))
			throw new Refusal(404, "UNKNOWN_SYMBOL", "Unknown symbol: " + symbol);
		int periods  = Integer.parseInt(named.get("n"));
		int interval = Integer.parseInt(named.get("i"));
		if (!_intervals.contains(interval))
			throw new Refusal(400, "BAD_INTERVAL", "Interval not served: " + interval);
		if (periods < 1)
			throw new Refusal(400, "BAD_PERIODS", "Periods must be 1 or more");
		String[] prices = named.getOrDefault("p", "").split(",");
		for (String price : prices)
		{
			if (!List.of("bid", "ask", "mid").contains(price))
				throw new Refusal(400, "UNKNOWN_REQUEST", "Unknown request: price " + price);
		}
		long start    = named.containsKey("st") ? Long.parseLong(named.get("st")) : -1;
		boolean ohlcv = "ohlcv".equals(named.get("fd"));
		String title  = _symbols.get(symbol)[1];
		int decimals  = Integer.parseInt(_symbols.get(symbol)[2]);

		// every tick or candle as its time and its values: the prices asked for, or open, high, low, close, volume
		List<Long>         times  = new ArrayList<Long>();
		List<BigDecimal[]> values = new ArrayList<BigDecimal[]>();
		for (String[] tick : _ticks.getOrDefault(symbol, List.of()))
		{
			long time = Long.parseLong(tick[0]);
			if (interval == 1)
			{
				BigDecimal[] ask_for = new BigDecimal[prices.length];
				for (int i = 0; i < prices.length; i++)
					ask_for[i] = price(tick, prices[i]);
				times.add(time);
				values.add(ask_for);
				continue;
			}
			BigDecimal price = price(tick, prices[0]);
			long period = time - time % interval;
			if (times.isEmpty() || times.get(times.size() - 1) != period)
			{
				times.add(period);
				values.add(new BigDecimal[] {price, price, price, price, BigDecimal.ZERO});
			}
			BigDecimal[] candle = values.get(values.size() - 1);
			candle[1] = candle[1].max(price);
			candle[2] = candle[2].min(price);
			candle[3] = price;
			candle[4] = candle[4].add(BigDecimal.ONE);
		}

		int first = Math.max(0, times.size() - periods);
		if (start >= 0)
		{
			first = 0;
			while (first < times.size() && times.get(first) < start)
				first++;
		}

		String columns = interval == 1 ? "Symbol,Title,Time," + String.join(",", prices) : "Symbol,Title,Time,Open,High,Low,Close" + (ohlcv ? ",Volume" : "");
		int limit = _limits.get(key);
		int count = _counts.get(key + " " + day);
		StringBuilder body = new StringBuilder(columns + "\n" + row("Status", "OK"));
		body.append(row("Version", "stand-in 1.0"));
		body.append(row("Copyright", "Made up test data of the local stand-in server"));
		body.append(row("Website", "none: a stand-in on this machine"));
		body.append(row("Redistribution", "Free to redistribute: no real quotes"));
		body.append(row("License", "Test data only"));
		body.append(row("Access Period", "per day"));
		body.append(row("Access Limit", String.valueOf(limit)));
		body.append(row("Access Count", String.valueOf(count)));
		body.append(row("Access Remaining", String.valueOf(limit - count)));
		body.append(row("Period Start", day.toString(), "00:00:00"));
		body.append(row("Next Period", day.plusDays(1).toString(), "00:00:00"));
		body.append("QUOTE START\n");
		int shown = interval == 1 ? prices.length : 4;
		for (int i = first; i < Math.min(times.size(), first + periods); i++)
		{
			body.append(symbol).append(",").append(title).append(",").append(times.get(i));
			for (int j = 0; j < shown; j++)
				body.append(",").append(values.get(i)[j].setScale(decimals, RoundingMode.HALF_UP).toPlainString());
			if (interval != 1 && ohlcv)
				body.append(",").append(values.get(i)[4]);
			body.append("\n");
		}
		return body.append("QUOTE END\n").toString();
	}

	/*
	 * The bid, ask or mid price of a tick (time, bid, ask).
	 */
	private static BigDecimal price(String[] tick, String price)
	{
		if (price.equals("bid"))
			return new BigDecimal(tick[1]);
		if (price.equals("ask"))
			return new BigDecimal(tick[2]);
		return mid(tick);
	}
}
