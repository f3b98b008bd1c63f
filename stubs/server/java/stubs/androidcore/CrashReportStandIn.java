/*
 * Stand-in for the report endpoint of ModActSimpleCrashReporter
 * (http://crash-reports.example/reporter/report.php, which can't be had): it takes form posts to
 * /reporter/report.php and keeps the value of their "report" field. The reporter's settings take the
 * URL, so url() points it here.
 */
package stubs.androidcore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReportStandIn
{
	public final List<String>	reports	= new CopyOnWriteArrayList<String>();
	private HttpServer			mServer;

	public void start(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/reporter/report.php", this::handle);
		mServer.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/reporter/report.php";
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String report = null;
		for (String pair : form.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("report"))
			{
				report = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		int status = report == null ? 400 : 200;
		if (report != null)
		{
			reports.add(report);
		}
		byte[] body = (status == 200 ? "OK" : "missing report").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
