/*
 * Stands in for the ARINC HF radio pages (https://www.radio.arinc.net/atlantic/ and /pacific/),
 * which these machines cannot reach. It serves both pages over HTTPS with a stamp such as
 * "Valid from Dec. 16, 2026, 1200Z - 1800Z" whose end time is now (UTC) plus an offset in
 * minutes, or with no stamp. The runs point the ARINC host names at 127.0.0.1 and trust its
 * certificate themselves (see make-certs.sh).
 *
 * Run: java -Darinc.keystore=target/arinc/arinc-keystore.p12 stubs/arinc/ArincStub.java
 *     [offsetMinutes] [--no-stamp] [--port N]
 * Tests: ArincStub.start(offsetMinutes, stamped) ... stop(); the port is -Darinc.port (443).
 */
package arinc;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.locks.LockSupport;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ArincStub {
    /** Minutes added to now for the stamp's end time; the tests may change it while it runs. */
    public volatile int offsetMinutes;
    /** False serves the pages without a "Valid from" stamp. */
    public volatile boolean stamped;
    /** Milliseconds each answer waits before it is sent. */
    public volatile int delayMillis;
    private final HttpsServer server;

    private ArincStub(int port, int offsetMinutes, boolean stamped) throws Exception {
        this.offsetMinutes = offsetMinutes;
        this.stamped = stamped;
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(
                System.getProperty("arinc.keystore", "target/arinc/arinc-keystore.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            LockSupport.parkNanos(delayMillis * 1_000_000L);
            String path = ex.getRequestURI().getPath();
            boolean known = path.equals("/atlantic/") || path.equals("/pacific/");
            byte[] body = (known ? page(path.substring(1, path.length() - 1)) : "Not found")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // No keep-alive: a connection the app pooled must not outlive a stopped stub.
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(known ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    /** Starts the stub on -Darinc.port (443 by default). */
    public static ArincStub start(int offsetMinutes, boolean stamped) throws Exception {
        return new ArincStub(Integer.getInteger("arinc.port", 443), offsetMinutes, stamped);
    }

    public void stop() {
        server.stop(0);
    }

    private String page(String region) {
        String stamp = "";
        if (stamped) {
            ZonedDateTime end = ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(offsetMinutes)
                    .truncatedTo(ChronoUnit.MINUTES);
            ZonedDateTime from = end.minusHours(6);
            int m = end.getMonthValue();
            stamp = String.format("<p>Valid from %s. %d, %d, %02d%02dZ - %02d%02dZ</p>",
                    "JanFebMarAprMayJunJulAugSepOctNovDec".substring(3 * m - 3, 3 * m),
                    end.getDayOfMonth(), end.getYear(), from.getHour(), from.getMinute(),
                    end.getHour(), end.getMinute());
        }
        return "<html><body><h1>ARINC HF " + region + " (stand-in)</h1>" + stamp + "</body></html>";
    }

    public static void main(String[] args) throws Exception {
        int offset = 0;
        int port = Integer.getInteger("arinc.port", 443);
        boolean stamped = true;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-stamp")) stamped = false;
            else if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else offset = Integer.parseInt(args[i]);
        }
        new ArincStub(port, offset, stamped);
        System.out.println("ARINC stand-in on https://127.0.0.1:" + port + "/ (offset " + offset
                + " min" + (stamped ? ")" : ", no stamp)"));
    }
}
