// Stand-in for Lorrivia's activation server, a licence server that can't be had here: it always refuses.
// A small HTTP server on a loopback port. It reads the GET request's query
// and answers with a refusal that names the download code and the app code it received, never "Success".
package com.lorrivia;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class ActivationServer{
	final HttpServer server;
	final Map<String, String> received = new ConcurrentHashMap<String, String>(); //the last request's query

	public ActivationServer() throws Exception{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			received.clear();
			for(String pair : (query == null ? "" : query).split("&")){
				String[] kv = pair.split("=", 2);
				received.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			byte[] answer = ("Activation refused: download code " + received.get("download_code") + " is not valid for app " + received.get("app_code") + ".").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	public String address(){
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/activate";
	}
}
