/*
 * Stand-in for the Quova IP lookup web service, which can't be had here: answers
 * GET /v1/ipinfo/{ip} and /geodirectoryserver/v1/ipinfo/{ip} with ?apikey=K&sig=S, where sig is
 * the hex MD5 of key + secret + Unix time in seconds, from a table of address ranges in a data file
 * (stubs/quova-ranges.csv). Unknown keys and bad or stale signatures get 403, addresses in no
 * range 404.
 *
 * Run by hand: java -cp stubs/target/classes stubs.QuovaServer stubs/quova-ranges.csv KEY:SECRET ...
 * It listens on port 80, where both Quova classes call http://api.quova.com.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuovaServer {
    private static final Pattern PATH = Pattern.compile("(?:/geodirectoryserver)?/v1/ipinfo/([0-9.]+)");
    private static final String[] TAGS = {"ip_type", "organization", "carrier", "asn", "continent", "country",
            "country_code", "state", "state_code", "postal_code", "time_zone", "area_code"};
    /** How far, in seconds, a signature's time may be from this server's clock. */
    private static final long SKEW = 300;

    private final List<String[]> ranges = new ArrayList<String[]>();
    private final Map<String, String> secrets;
    private final HttpServer server;

    public QuovaServer(int port, String dataFile, Map<String, String> secrets) throws Exception {
        this.secrets = secrets;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                ranges.add(line.split(",", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        new QuovaServer(80, args[0], SimpleDbServer.keyPairs(args, 1)).start();
        System.out.println("Quova stand-in listening on http://127.0.0.1:80");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        int status = 404;
        String body = "<error>not found</error>";
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        if (m.matches()) {
            String query = ex.getRequestURI().getQuery();
            if (!signed(param(query, "apikey"), param(query, "sig"))) {
                status = 403;
                body = "<error>forbidden</error>";
            } else {
                String[] range = find(m.group(1));
                if (range != null) {
                    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<ipinfo><ip_address>").append(m.group(1)).append("</ip_address>");
                    for (int i = 0; i < TAGS.length; i++) {
                        sb.append('<').append(TAGS[i]).append('>').append(range[i + 1]).append("</").append(TAGS[i]).append(">\n");
                    }
                    status = 200;
                    body = sb.append("</ipinfo>").toString();
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private boolean signed(String key, String sig) {
        String secret = key != null ? secrets.get(key) : null;
        if (secret == null || sig == null) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        try {
            for (long t = now - SKEW; t <= now + SKEW; t++) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update((key + secret + t).getBytes(StandardCharsets.UTF_8));
                if (String.format("%032x", new BigInteger(1, md.digest())).equals(sig)) {
                    return true;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    private String[] find(String ip) {
        long address = toLong(ip);
        for (String[] range : ranges) {
            String[] cidr = range[0].split("/");
            long mask = -1L << (32 - Integer.parseInt(cidr[1])) & 0xffffffffL;
            if (address >= 0 && (address & mask) == (toLong(cidr[0]) & mask)) {
                return range;
            }
        }
        return null;
    }

    /** The IPv4 address as a number, or -1 when it is not one. */
    private static long toLong(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long n = 0;
        for (String part : parts) {
            int b = Integer.parseInt(part);
            if (b > 255) {
                return -1;
            }
            n = n << 8 | b;
        }
        return n;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
