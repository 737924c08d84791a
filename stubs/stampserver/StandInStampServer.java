// Stand-in for the stamp server, with the licence server behind /verify.
package stampserver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /upload keeps and prints the stamps it gets and answers 200;
 * POST /verify stands in for the licence server and always refuses (403).
 */
public class StandInStampServer
{
	public final List<String> uploads = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	/**
	 * Starts the server on 127.0.0.1; port 0 takes a free port.
	 */
	public StandInStampServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1",port),0);
		server.createContext("/upload",exchange ->
		{
			String body = new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8);
			uploads.add(body);
			System.out.println("upload: " + body);
			answer(exchange,HttpURLConnection.HTTP_OK);
		});
		server.createContext("/verify",exchange -> answer(exchange,HttpURLConnection.HTTP_FORBIDDEN));
		server.start();
	}

	private static void answer(HttpExchange exchange,int status) throws IOException
	{
		exchange.sendResponseHeaders(status,-1);
		exchange.close();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		StandInStampServer server = new StandInStampServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in stamp server on http://127.0.0.1:" + server.getPort());
	}
}
