package net.obvetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/*
 * The library's jobs, through ObveTix as a caller uses it, against the stand-in server of stubs/
 * started as the README starts it, on a free port. Expected figures come from stubs/ticks.csv.
 */
@SuppressWarnings("unchecked")
public class ObveTixTest
{
	/**
	 * Divisible by 3600, so it begins an hour candle: 1797235200 / 3600 = 499232.
	 */
	private static final int _hour_8 = 1797235200;    // 2026-12-14 08:00 UTC

	private static Process _server;
	private static int     _port;

	@BeforeAll
	static void startServer() throws Exception
	{
		_port = freePort();
		new File("target").mkdirs();
		// Runs the server file in source-file mode with the same Java as the tests, so the working
		// directory must be the project root. Its output goes to the log, where a failed start can
		// be read.
		_server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ObveTixServer.java", String.valueOf(_port))
			.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
		// Polls every 100 ms for up to 300 tries, about 30 seconds, and stops early if the process
		// exits; the first connection that succeeds means the server is listening.
		for (int i = 0; i < 300 && _server.isAlive(); i++)
		{
			// The probe sends nothing and closes, which the server reads as an empty request and
			// skips.
			try (Socket probe = new Socket("localhost", _port))
			{
				return;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		fail("The stand-in server did not start: see target/stub-server.log");
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		_server.destroy();
		// Blocks until the process has ended, so its port is released before the run finishes.
		_server.waitFor();
	}

	private static int freePort() throws IOException
	{
		// Port 0 lets the system pick an unused port; closing the socket frees it for the caller.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * Only the app_id and server are set; the request line checked in the timeout test shows the
	 * defaults: EURUSD, one period, hour interval, mid price.
	 */
	private static ObveTix client(String app_id)
	{
		ObveTix obvetix = new ObveTix(app_id);
		obvetix.setHostname("http://localhost");
		obvetix.setPort(_port);
		return obvetix;
	}

	@Test
	void symbolsAreListedThenCached() throws IOException
	{
		ObveTix obvetix = client("demo");
		HashMap<String, HashMap> symbols = obvetix.getAvailableSymbols(false);
		assertEquals("OK", obvetix.getStatus());
		assertEquals(Set.of("EURUSD", "GBPUSD", "USDJPY"), symbols.keySet());
		// Each symbol is expected as a map of string fields keyed by the column names in lower
		// case with underscores.
		assertEquals(Map.of("symbol", "USDJPY", "title", "US Dollar vs Japanese Yen", "decimals", "3", "base_symbol", "USD",
			"base_title", "US Dollar", "quote_symbol", "JPY", "quote_title", "Japanese Yen"), symbols.get("USDJPY"));

		// with nothing listening, only the cache can answer, until it is flushed
		obvetix.setPort(freePort());
		assertEquals(3, obvetix.getSymbols(false).size());
		assertEquals(0, obvetix.getSymbols(true).size());
	}

	@Test
	void intervalsAreListed()
	{
		ObveTix obvetix = client("demo");
		HashMap<String, HashMap> intervals = obvetix.getAvailableIntervals(false);
		assertEquals("OK", obvetix.getStatus());
		assertEquals(Set.of("1", "60", "3600", "86400"), intervals.keySet());
		assertEquals("Hour", intervals.get("3600").get("title"));
	}

	@Test
	void tokenIsTakenAsAppId()
	{
		String token = client("demo").getToken(60);
		assertNotNull(token);
		ObveTix obvetix = client(token);
		obvetix.getData();
		assertEquals("OK", obvetix.getStatus());
		// With the default single period, one hour candle comes back.
		assertEquals(1, obvetix.getNumQuotes());
	}

	@Test
	void conversionAtTheLatestMidBothWays()
	{
		// the last EURUSD tick: bid 1.08100, ask 1.08120
		ObveTix obvetix = client("demo");
		HashMap<String, String> conversion = obvetix.getConversion("EUR", "USD", 100);
		assertEquals("OK", obvetix.getStatus());
		// Mid of the last tick: (1.08100 + 1.08120) / 2 = 1.0811, and 100 × 1.0811 = 108.11.
		assertEquals(1.0811, Double.parseDouble(conversion.get("conversion_rate")), 1e-9);
		assertEquals(108.11, Double.parseDouble(conversion.get("conversion_value")), 1e-9);

		// No USDEUR pair exists, so the server answers from EURUSD at 1 / 1.0811 rounded to 10
		// decimals, hence the looser tolerance on a value near 92.5.
		conversion = obvetix.getConversion("USD", "EUR", 100);
		assertEquals("EURUSD", conversion.get("symbol"));
		assertEquals(100 / 1.0811, Double.parseDouble(conversion.get("conversion_value")), 1e-6);
	}

	@Test
	void hourCandlesFromTheStartTime()
	{
		// mids at 08:00-09:00: 1.08010, 1.08060, 1.07990, 1.08040; three ticks at 09:00-10:00
		ObveTix obvetix = client("demo");
		obvetix.setPeriods(2);
		// With a start time, the candles are the first two whose hour begins at or after it, not
		// the last two.
		obvetix.setStartTime(_hour_8);
		obvetix.setFields("ohlcv");
		ArrayList<HashMap> candles = obvetix.getData();
		assertEquals("OK", obvetix.getStatus());
		assertEquals(2, candles.size());
		// Open is the first mid, high and low are the extremes, close is the last mid, and volume
		// counts the four ticks.
		assertEquals(Map.of("symbol", "EURUSD", "title", "Euro vs US Dollar", "time", String.valueOf(_hour_8),
			"open", "1.08010", "high", "1.08060", "low", "1.07990", "close", "1.08040", "volume", "4"), candles.get(0));
		assertEquals(String.valueOf(_hour_8 + 3600), candles.get(1).get("time"));
		assertEquals("3", candles.get(1).get("volume"));
	}

	@Test
	void lastTicksWithBidAndAsk()
	{
		ObveTix obvetix = client("demo");
		// Interval 1 asks for raw ticks, so each row carries the chosen prices instead of a
		// candle.
		obvetix.setInterval(1);
		obvetix.setPeriods(2);
		obvetix.setPrice("bid,ask");
		ArrayList<HashMap> ticks = obvetix.getData();
		assertEquals("OK", obvetix.getStatus());
		assertEquals(2, ticks.size());
		// The last two ticks, oldest first; the second is the final tick the conversion test uses.
		assertEquals(Map.of("symbol", "EURUSD", "title", "Euro vs US Dollar", "time", "1797248100", "bid", "1.08140", "ask", "1.08160"), ticks.get(0));
		assertEquals("1.08120", ticks.get(1).get("ask"));
	}

	@Test
	void disclosureAndAccessFigures()
	{
		ObveTix obvetix = client("demo");
		// The demo count is shared with the other tests, so the first call only takes a baseline.
		obvetix.getData();
		int count = obvetix.getAccessThisPeriod();
		obvetix.getData();
		assertEquals(count + 1, obvetix.getAccessThisPeriod());
		assertEquals(1000, obvetix.getAccessPerPeriod());
		// Remaining is the limit less the count after the second call: 1000 − (count + 1).
		assertEquals(1000 - count - 1, obvetix.getAccessPeriodRemaining());
		assertEquals("per day", obvetix.getAccessPeriod());
		assertTrue(obvetix.getAccessPeriodBegan().matches("\\d{4}-\\d\\d-\\d\\d 00:00:00"), obvetix.getAccessPeriodBegan());
		assertTrue(obvetix.getAccessPeriodStarts().matches("\\d{4}-\\d\\d-\\d\\d 00:00:00"), obvetix.getAccessPeriodStarts());
		// Expected as the license row followed by the redistribution row, joined by a space.
		assertEquals("Test data only Free to redistribute: no real quotes", obvetix.getLicenseInfo());
		assertFalse(obvetix.getAPIVersion().isEmpty() || obvetix.getCopyright().isEmpty() || obvetix.getWebsite().isEmpty());
	}

	@Test
	void errorsOfTheServerAndOfTheLibrary() throws IOException
	{
		ObveTix obvetix = client("nobody");
		obvetix.getData();
		assertEquals("Error", obvetix.getStatus());
		assertEquals("BAD_APP_ID", obvetix.getErrorCode());
		assertEquals("Unknown or expired app_id or token", obvetix.getErrorMessage());

		obvetix.setAppID("demo");
		obvetix.setSymbol("XXXYYY");
		// The server counts the request before it checks the symbol, so this refusal still uses
		// one of demo's requests.
		obvetix.getData();
		assertEquals("Error", obvetix.getStatus());
		assertEquals("UNKNOWN_SYMBOL", obvetix.getErrorCode());
		assertEquals("Unknown symbol: XXXYYY", obvetix.getErrorMessage());
		assertEquals(0, obvetix.getNumQuotes());

		// a request that fails in the library keeps no status or error code of the one before
		int port = freePort();
		obvetix.setPort(port);
		obvetix.getData();
		assertEquals("", obvetix.getStatus());
		assertEquals("", obvetix.getErrorCode());
		assertEquals("Couldn't get I/O for the connection to: http://localhost:" + port, obvetix.getErrorMessage());

		// .invalid is a reserved top-level domain that never resolves, so the lookup fails.
		obvetix.setHostname("http://no-such-host.invalid");
		obvetix.getData();
		assertEquals("Couldn't get Internet address: Unknown host: no-such-host.invalid", obvetix.getErrorMessage());

		obvetix.setHostname("localhost");
		obvetix.getData();
		assertEquals("Unable to parse URL: localhost", obvetix.getErrorMessage());
	}

	/**
	 * The separate thread ends the test after 30 seconds even if the client never returns from the
	 * stalled read.
	 */
	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void settingsAreSentAndTheTimeoutEndsAStalledRequest() throws IOException
	{
		// a listener that takes the connection and never answers
		try (ServerSocket silent = new ServerSocket(0))
		{
			ObveTix obvetix = client("demo");
			obvetix.setPort(silent.getLocalPort());
			obvetix.setTimeout(1);
			obvetix.setAgree(1);
			obvetix.setNoStats(1);
			long began = System.currentTimeMillis();
			obvetix.getData();
			assertTrue(System.currentTimeMillis() - began < 5000);
			assertTrue(obvetix.getErrorMessage().startsWith("Couldn't read I/O for the connection to: http://localhost:" + silent.getLocalPort()), obvetix.getErrorMessage());
			assertEquals(0, obvetix.getNumQuotes());

			// The system queued the connection while nothing accepted it, so the request the
			// client wrote can still be read after the client gave up.
			try (Socket sent = silent.accept())
			{
				BufferedReader request = new BufferedReader(new InputStreamReader(sent.getInputStream()));
				String line = request.readLine();
				// The path carries the defaults and the two flags set above; it is matched only up
				// to xr-.
				assertTrue(line.startsWith("GET /data/demo/s-EURUSD/n-1/i-3600/p-mid/f-csv/atos-Y/ns-Y/cv-2.3/al-ja/xr-"), line);
				while (!(line = request.readLine()).startsWith("Host: "))
				{
					// the headers before the host's
				}
				// The Host header is expected to name the host without its scheme, followed by the
				// port.
				assertEquals("Host: localhost:" + silent.getLocalPort(), line);
			}
		}
	}
}
