/*
 * The README's example: lists the symbols served and the last few hour candles of EURUSD, from the
 * stand-in server started with: java stubs/ObveTixServer.java
 * Run after the build, from the project's root: java -cp target/classes example/ObveTixExample.java
 */
import java.util.ArrayList;
import java.util.HashMap;

import net.obvetix.ObveTix;

public class ObveTixExample
{
	@SuppressWarnings("unchecked")
	public static void main(String[] args)
	{
		ObveTix obvetix = new ObveTix("demo", "EURUSD", 3600, 3);
		// The hostname includes the scheme; the tests expect a bare "localhost" to fail with
		// "Unable to parse URL".
		obvetix.setHostname("http://localhost");
		obvetix.setPort(8080);
		// Asks for a volume column too; without it the server sends none, and candle.get("volume")
		// would print null.
		obvetix.setFields("ohlcv");

		// false keeps any symbols already cached; the tests show true flushing the cache before
		// asking the server.
		HashMap<String, HashMap> symbols = obvetix.getSymbols(false);
		// Status is "OK" on success, "Error" when the server refuses, and empty when the request
		// fails in the library, so only "OK" goes on.
		if (!obvetix.getStatus().equals("OK"))
		{
			System.out.println("Status: " + obvetix.getStatus() + " Error: " + obvetix.getErrorMessage());
			return;
		}
		System.out.println("Symbols:");
		for (HashMap symbol : symbols.values())
			System.out.println("  " + symbol.get("symbol") + "  " + symbol.get("title"));

		ArrayList<HashMap> candles = obvetix.getData();
		if (!obvetix.getStatus().equals("OK"))
		{
			System.out.println("Status: " + obvetix.getStatus() + " Error: " + obvetix.getErrorMessage());
			return;
		}
		System.out.println("Last " + candles.size() + " hour candles of EURUSD (mid):");
		for (HashMap candle : candles)
			System.out.println("  " + candle.get("time") + "  open " + candle.get("open") + "  high " + candle.get("high")
				+ "  low " + candle.get("low") + "  close " + candle.get("close") + "  volume " + candle.get("volume"));
		// These figures come from the rows of the last data response, which count requests against
		// the key's daily limit.
		System.out.println("Access: " + obvetix.getAccessThisPeriod() + " of " + obvetix.getAccessPerPeriod() + " " + obvetix.getAccessPeriod());
	}
}
