// Stand-in for the device-info Cloud Endpoints backend: a small JDK HTTP server on localhost that
// keeps DeviceInfo records in memory, prints each one it stores (one line), and answers the two
// calls Deviceinfoendpoint makes:
//   GET  <root>/deviceinfoendpoint/v1/deviceinfo/{id}  -> the record as JSON, or 404
//   POST <root>/deviceinfoendpoint/v1/deviceinfo       -> stores the record (key deviceRegistrationID), echoes it
// JSON is read and written with the client's own JacksonFactory.
// Run: java -cp <class path> com.alrono.endpointserver.DeviceInfoServer [port]  (default 8080, 0 = free port)
package com.alrono.endpointserver;

import com.alrono.camera.icatch.deviceinfoendpoint.Deviceinfoendpoint;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DeviceInfoServer {

    private static final String PATH = "/" + Deviceinfoendpoint.DEFAULT_SERVICE_PATH + "deviceinfo";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final JsonFactory json = new JacksonFactory();
    private final Map<String, String> records = new HashMap<String, String>();
    private final HttpServer server;

    public DeviceInfoServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws IOException {
                String path = x.getRequestURI().getPath();
                String body = null;
                if ("POST".equals(x.getRequestMethod()) && path.equals(PATH)) {
                    InputStream in = x.getRequestBody();
                    // the client gzips request bodies
                    if ("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding"))) {
                        in = new GZIPInputStream(in);
                    }
                    GenericJson record = json.createJsonParser(in, UTF8).parseAndClose(GenericJson.class);
                    body = json.toString(record);
                    synchronized (records) {
                        records.put((String) record.get("deviceRegistrationID"), body);
                    }
                    System.out.println("stored: " + body);
                } else if ("GET".equals(x.getRequestMethod()) && path.startsWith(PATH + "/")) {
                    synchronized (records) {
                        body = records.get(path.substring(PATH.length() + 1));
                    }
                }
                if (body == null) {
                    x.sendResponseHeaders(404, -1);
                } else {
                    byte[] bytes = body.getBytes(UTF8);
                    x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                    x.sendResponseHeaders(200, bytes.length);
                    x.getResponseBody().write(bytes);
                }
                x.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL to give the app as -Dendpoint.url. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        DeviceInfoServer s = new DeviceInfoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println("Device-info endpoint server running: -Dendpoint.url=" + s.getRootUrl());
    }
}
