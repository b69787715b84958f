// Stand-in for the app's backend and cloud storage, which can't be had here: a small HTTP server
// on 127.0.0.1 (the JDK's own). It serves the lesson config from the sample file, records and
// accepts every POST (profile, contact form, mails, leads, webinar sign-ups) and answers the pages
// the config links to with a plain HTML page. The app reaches it through the system properties
// backend.url and storage.url.
package com.bralezo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStandIn
{
    public static final class Request
    {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body)
        {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString()
        {
            return method + " " + path + " " + body;
        }
    }

    private static final Pattern DAYS = Pattern.compile("\\{\\{days:(-?\\d+)\\}\\}");

    private final HttpServer server;
    private final List<Request> received = new ArrayList<Request>();
    private volatile boolean down;
    private volatile boolean print;

    private BackendStandIn(HttpServer server)
    {
        this.server = server;
    }

    public static BackendStandIn start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final BackendStandIn standIn = new BackendStandIn(server);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                standIn.Handle(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return standIn;
    }

    public String baseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String backendUrl()
    {
        return baseUrl() + "/api";
    }

    public String storageUrl()
    {
        return baseUrl() + "/storage";
    }

    public void setDown(boolean down)
    {
        this.down = down;
    }

    public void clearReceived()
    {
        synchronized (received)
        {
            received.clear();
        }
    }

    public List<Request> received()
    {
        synchronized (received)
        {
            return new ArrayList<Request>(received);
        }
    }

    public void stop()
    {
        server.stop(0);
    }

    private void Handle(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().toString();
        String body = new String(ReadAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int status;
        String contentType = "text/html; charset=utf-8";
        String answer;

        if (down)
        {
            status = 503;
            answer = "Service Unavailable";
        }
        else if (method.equals("POST"))
        {
            Request request = new Request(method, path, body);
            synchronized (received)
            {
                received.add(request);
            }
            if (print)
            {
                System.out.println("received " + request);
            }
            status = 200;
            contentType = "text/plain; charset=utf-8";
            answer = "OK";
        }
        else if (method.equals("GET") && exchange.getRequestURI().getPath().matches("/storage/config_(v1|dev)\\.json"))
        {
            status = 200;
            contentType = "application/json; charset=utf-8";
            answer = Config();
        }
        else if (method.equals("GET"))
        {
            status = 200;
            answer = "<html><head><title>" + path + "</title></head><body><h1>" + path + "</h1></body></html>";
        }
        else
        {
            status = 404;
            answer = "Not Found";
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The sample config with "{{base}}" as this server and "{{days:N}}" as the date N days from
     * now, written as the app reads lock dates (UTC).
     */
    private String Config() throws IOException
    {
        String file = System.getProperty("standin.config", "stubs/backend/config_v1.json");
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        text = text.replace("{{base}}", baseUrl());

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy KK:mm a", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Matcher matcher = DAYS.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find())
        {
            long days = Long.parseLong(matcher.group(1));
            Date date = new Date(System.currentTimeMillis() + days * 24L * 60 * 60 * 1000);
            matcher.appendReplacement(result, format.format(date));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static byte[] ReadAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        BackendStandIn standIn = start(port);
        standIn.print = true;
        System.out.println("backend.url=" + standIn.backendUrl());
        System.out.println("storage.url=" + standIn.storageUrl());
    }
}
