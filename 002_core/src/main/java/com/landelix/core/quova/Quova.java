/*
 * Fetches details of an IP address from a remote HTTP service and copies selected reply fields
 * into a Response. The constructor builds one pooled, thread-safe client that serves every lookup.
 * Each lookup signs its request with an MD5 of key, secret and current Unix seconds, and reads the
 * reply into one string. It then runs parse for each field in a fixed order, with each search
 * starting after the last field found.
 */
package com.landelix.core.quova;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class Quova {

    private DefaultHttpClient client;

    private ThreadSafeClientConnManager connectionManager;

    private String key;
    private String secret;

    public static void main(String[] args) {
        Quova q = new Quova("YOUR_API_KEY", "YOUR_API_SECRET");
        Response r = q.lookup("203.0.113.10");
        System.out.println(r);
    }

    public Quova() {
        this("YOUR_API_KEY", "YOUR_API_SECRET");
    }

    /**
     * Caps the pool at 30 connections overall and 6 per host, and registers only plain http on
     * port 80. The annotation silences deprecation warnings from these pool APIs.
     */
    @SuppressWarnings("deprecation")
    public Quova(String key, String secret) {
        this.key = key;
        this.secret = secret;

        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, 30);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(6);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));

        connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        client = new DefaultHttpClient(connectionManager, params);
    }

    public Response lookup(String ip) {
        MessageDigest md = null;
        try {
            // Every Java platform must provide MD5, so the checked exception is turned into an
            // unchecked one.
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 algorithm not found - this should never happen!");
        }
        // Whole seconds are used, so 1700000000999 ms becomes 1700000000, and requests within the
        // same second share a signature.
        long timeInSeconds = System.currentTimeMillis() / 1000;

        String input = key + secret + timeInSeconds;
        md.update(input.getBytes());
        // signature is the full 32-digit hex MD5, keeping leading zeros
        String sig = String.format("%032x", new BigInteger(1, md.digest()));

        // Only the key and the signature go into the query; the secret enters solely through the
        // hash.
        String url = "http://api.quova.com/v1/ipinfo/" + ip + "?apikey=" + key + "&sig=" + sig;
        HttpGet httpget = new HttpGet(url);
        HttpResponse response = null;
        try {
            response = client.execute(httpget);
        } catch (IOException e) {
            e.printStackTrace();
        }
        HttpEntity entity = response != null ? response.getEntity() : null;
        StringBuilder sb = new StringBuilder();
        if (entity != null) {
            try {
                InputStream inputStream = entity.getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine drops line breaks, so the body is joined into one line before any tag
                // is searched.
                while ((line = bufferedReader.readLine()) != null)
                    sb.append(line);
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
                // a partial body is not parsed, so the response stays empty as for a failed request
                sb.setLength(0);
            }
        }

        String s = sb.toString();
        Response res = new Response();
        // If the request or the read failed, s is empty and no field is set. r[0] holds the tag
        // text or null, and r[1] the offset where the next search begins.
        Object[] r = parse("ip_address", s, 0);
        if (r[0] != null) res.setIp((String) r[0]);
        r = parse("ip_type", s, (Integer) r[1]);
        if (r[0] != null) res.setMapped("Mapped".equals(r[0]));
        r = parse("organization", s, (Integer) r[1]);
        if (r[0] != null) res.getNetwork().setOrganization((String) r[0]);
        r = parse("carrier", s, (Integer) r[1]);
        if (r[0] != null) res.getNetwork().setCarrier((String) r[0]);
        r = parse("asn", s, (Integer) r[1]);
        // A non-numeric asn makes Integer.parseInt throw NumberFormatException out of lookup.
        if (r[0] != null) res.getNetwork().setAsn(Integer.parseInt((String) r[0]));
        r = parse("continent", s, (Integer) r[1]);
        if (r[0] != null) {
            Continent continent = Continent.parse((String) r[0]);
            res.getLocation().setContinent(continent);
        }
        // "<country>" cannot match "<country_code>" because the closing bracket is part of the
        // pattern.
        r = parse("country", s, (Integer) r[1]);
        if (r[0] != null) res.getLocation().setCountry((String) r[0]);
        r = parse("country_code", s, (Integer) r[1]);
        if (r[0] != null) res.getLocation().setCountryCode((String) r[0]);

        return res;
    }

    /**
     * Finds the text between <key> and </key> at or after idx. For key asn, data <asn>123</asn>
     * and idx 0, start becomes 0+2+3=5, end is 8, the value is 123 and the next index is 8+3+3=14,
     * just past the closing tag.
     */
    private Object[] parse(String key, String data, int idx) {
        int start = data.indexOf("<" + key + ">", idx);
        // A missing opening or closing tag returns the old idx, so later fields are still searched
        // from the same place.
        if (start == -1) return new Object[] { null, idx };
        int len = key.length();
        start += 2 + len;
        int end = data.indexOf("</" + key + ">", start);
        if (end == -1) return new Object[] { null, idx };
        String value = data.substring(start, end);
        if (value == null)
            return new Object[] { null, idx };
        else
            return new Object[] { value, end + 3 + len };
    }
}
