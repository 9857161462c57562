package standin.connect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for a local elevation service: a loopback HTTP server. It writes its port and a random
 * access token to a properties-style file ("port=..", "token=..") that the stubs/bin/reg stand-in
 * reports as the registry values Port and AccessToken. GET /version answers a version line;
 * GET /elevate?accessToken=..&amp;path=.. runs the file at path (no real elevation), streams its
 * output and ends with "Connect-Service-Result:Success" or "Connect-Service-Result:Failed code".
 */
public class ConnectService {
    public static final String SUCCESS = "Connect-Service-Result:Success";
    public static final String FAILED = "Connect-Service-Result:Failed";

    private final HttpServer server;
    private final ExecutorService executor;
    private final String token;

    private ConnectService(HttpServer server, ExecutorService executor, String token) {
        this.server = server;
        this.executor = executor;
        this.token = token;
    }

    /** Path from env CONNECT_SERVICE_FILE, else $HOME/.connect-service (same rule as stubs/bin/reg). */
    public static File defaultFile() {
        String env = System.getenv("CONNECT_SERVICE_FILE");
        if (env != null && env.length() > 0) {
            return new File(env);
        }
        String home = System.getenv("HOME");
        return new File(home != null && home.length() > 0 ? home : System.getProperty("user.home"), ".connect-service");
    }

    /** Starts the server on 127.0.0.1:port (0 = free port) and writes port and token to file. */
    public static ConnectService start(int port, File file) throws IOException {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        String token = Base64.getEncoder().encodeToString(bytes);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ConnectService");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        final ConnectService service = new ConnectService(server, executor, token);
        server.createContext("/version", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, "ConnectService stand-in 1.0\n");
            }
        });
        server.createContext("/elevate", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                service.elevate(ex);
            }
        });
        server.start();
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            w.write("port=" + service.getPort() + "\ntoken=" + token + "\n");
        } finally {
            w.close();
        }
        return service;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void elevate(HttpExchange ex) throws IOException {
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        if (!token.equals(q.get("accessToken"))) {
            send(ex, 403, "Invalid access token\n");
            return;
        }
        String path = q.get("path");
        if (path == null || path.length() == 0) {
            send(ex, 400, "Missing path\n");
            return;
        }
        File exe = new File(path).getAbsoluteFile();
        Process process;
        try {
            process = new ProcessBuilder(exe.getPath()).directory(exe.getParentFile()).redirectErrorStream(true).start();
        } catch (IOException e) {
            send(ex, 500, e + "\n" + FAILED + " " + e.getMessage() + "\n");
            return;
        }
        process.getOutputStream().close();
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, 0); // chunked: output is streamed while the process runs
        OutputStream out = ex.getResponseBody();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));
            String line;
            while ((line = in.readLine()) != null) {
                out.write((line + "\n").getBytes("UTF-8"));
                out.flush();
            }
            int code = process.waitFor();
            out.write(((code == 0 ? SUCCESS : FAILED + " " + code) + "\n").getBytes("UTF-8"));
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int i = part.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(part.substring(0, i), "UTF-8"), URLDecoder.decode(part.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    /** Usage: ConnectService [port (0 = free)] [file]. Prints the port; runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File file = args.length > 1 ? new File(args[1]) : defaultFile();
        ConnectService service = start(port, file);
        System.out.println(service.getPort());
        System.err.println("ConnectService stand-in on 127.0.0.1:" + service.getPort() + ", wrote " + file.getAbsolutePath());
        // The executor threads are daemons; keep the JVM alive until it is killed.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            service.stop();
        }
    }
}
