/*
 * Fetches location and network details for one IP address over HTTP and fills a Response with
 * them. The constructor builds one pooled, thread-safe HTTP client that the instance keeps and
 * reuses. lookup signs each request with an MD5 hash of key, secret and the current Unix second,
 * then reads the whole reply body into one string. It then pulls tag values out of that string in
 * a fixed order through parse, which returns both the value found and the index where the next
 * search resumes.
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

/**
 * The Quova class provides access to the Quova IP lookup service.
 */
public class Quova {
    /**
     * Shared by every lookup call on this instance; its connections come from connectionManager's
     * pool, which is capped at 30 in total and 6 per route.
     */
    private DefaultHttpClient client;
    private ThreadSafeClientConnManager connectionManager;
    /**
     * key is sent in the query string as apikey and is also hashed into sig, while secret is only
     * hashed and never sent.
     */
    private String key;
    private String secret;

    /**
     * Runs a single lookup with fixed credentials and a fixed address, then prints the Response's
     * toString.
     */
    public static void main(String[] args) {
        Quova q = new Quova("YOUR_API_KEY", "YOUR_API_SECRET");
        Response r = q.lookup("203.0.113.10");
        System.out.println(r);
    }

    public Quova() {
        this("YOUR_API_KEY", "YOUR_API_SECRET");
    }

    public Quova(String key, String secret) {
        this.key = key;
        this.secret = secret;

        HttpParams params = new BasicHttpParams();

        // Increase max total connection to 30
        ConnManagerParams.setMaxTotalConnections(params, 30);

        // Increase default max connection per route to 6
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(6);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the "http" scheme on port 80 is registered, so this client can execute plain http
        // URLs such as the one lookup builds.
        schemeRegistry.register(
                new Scheme("http", new PlainSocketFactory(), 80));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        client = new DefaultHttpClient(connectionManager, params);
    }

    /**
     * Looks up information about the given IP from the Quova service.
     *
     * @param ip the IP to look up
     * @return the resulting information about the given IP
     */
    public Response lookup(String ip){
        // A new digest is created on every call, so concurrent lookups on one instance never share
        // MessageDigest state.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 algorithm not found - this should never happen!");
        }

        // The signature hashes whole Unix seconds, so it changes from one second to the next.
        long timeInSeconds = System.currentTimeMillis()/1000;
        String input = key  + secret + timeInSeconds;
        md.update(input.getBytes());
        // BigInteger(1, ...) reads the digest as a positive number, and %032x left-pads it to 32
        // hex digits. A digest whose first byte is 0x0f therefore prints as "0f...", not "f...".
        String sig = String.format("%032x", new BigInteger(1, md.digest()));

        String url = "http://api.quova.com/geodirectoryserver/v1/ipinfo/" + ip + "?apikey=" + key + "&sig=" + sig;

        HttpGet httpget = new HttpGet(url);

        HttpResponse response = null;
        try {
            // If execute throws, response stays null and the body stays empty, so every parse
            // finds nothing. lookup then returns a Response with no fields set instead of
            // throwing.
            response = client.execute(httpget);
        }
        catch( IOException e ) {
            e.printStackTrace();
        }

        HttpEntity entity = response != null ? response.getEntity() : null;
        StringBuilder sb = new StringBuilder();

        if (entity != null) {
            try {
                InputStream inputStream = entity.getContent();

                BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( inputStream ));

                String line;
                // readLine drops line terminators, so the body becomes one unbroken string and
                // parse sees no line breaks between tags.
                while (( line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }

                bufferedReader.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                // a partial body is not parsed, so the response stays empty as for a failed request
                sb.setLength(0);
            }
        }

        String s = sb.toString();

        Response res = new Response();

        // Each search starts at the index returned by the previous one, so the tags are only found
        // in this order; a missing tag leaves the index unchanged for the next field.
        Object[] r = parse("ip_address", s, 0);
        if( r[0] != null ) {
            res.setIp((String) r[0]);
        }

        r = parse("ip_type", s, (Integer) r[1]);
        if( r[0] != null ) {
            // Set to true only when the ip_type text is exactly "Mapped"; any other value sets it
            // to false.
            res.setMapped("Mapped".equals(r[0]));
        }

        r = parse("organization", s, (Integer) r[1]);
        if( r[0] != null ) {
            res.getNetwork().setOrganization((String) r[0]);
        }

        r = parse("carrier", s, (Integer) r[1]);
        if( r[0] != null ) {
            res.getNetwork().setCarrier((String) r[0]);
        }

        r = parse("asn", s, (Integer) r[1]);
        if( r[0] != null ) {
            // A non-numeric asn value makes Integer.parseInt throw NumberFormatException out of
            // lookup.
            res.getNetwork().setAsn(Integer.parseInt((String) r[0]));
        }

        r = parse("continent", s, (Integer) r[1]);
        if( r[0] != null ) {
            Continent continent = Continent.parse((String) r[0]);
            res.getLocation().setContinent(continent);
        }

        r = parse("country", s, (Integer) r[1]);
        if( r[0] != null ) {
            res.getLocation().setCountry((String) r[0]);
        }

        r = parse("country_code", s, (Integer) r[1]);
        if( r[0] != null ) {
            res.getLocation().setCountryCode((String) r[0]);
        }

        r = parse("state", s, (Integer) r[1]);
        if( r[0] != null ) {
            res.getLocation().setState((String) r[0]);
        }

        r = parse("state_code", s, (Integer) r[1]);
        if( r[0] != null ) {
            res.getLocation().setStateCode((String) r[0]);
        }

        r = parse("postal_code", s, (Integer) r[1]);
        if( r[0] != null ) {
            res.getLocation().setPostalCode((String) r[0]);
        }

        r = parse("time_zone", s, (Integer) r[1]);
        if( r[0] != null ) {
            res.getLocation().setTimezone((String) r[0]);
        }

        r = parse("area_code", s, (Integer) r[1]);
        if( r[0] != null ) {
            res.getLocation().setAreaCode((String) r[0]);
        }

        return res;
    }

    /**
     * Returns {value, nextIndex}, or {null, idx} when the opening or closing tag is absent at or
     * after idx. The search includes the closing '>', so "country" does not match inside
     * "<country_code>".
     */
    private Object[] parse(String key, String data, int idx) {
        int start = data.indexOf("<" + key + ">", idx);
        if( start == -1 )
            return new Object[] {null, idx};

        int len = key.length();
        start += 2 + len;

        int end = data.indexOf("</" + key + ">", start);
        if( end == -1 )
            return new Object[] {null, idx};

        String value = data.substring(start, end);
        if( value == null)
            return new Object[] {null, idx};


        // 3 + len skips "</key>". For key "asn" and data "<asn>123</asn>" at idx 0, start becomes
        // 0+2+3=5, end is 8, value is "123" and the returned index is 8+3+3=14.
        return new Object[] {value, end + 3 + len};

    }
}
