/*
 * Serves a fixed response body to code that reads an HTTPS connection. connect and disconnect do
 * nothing, so the URL is never contacted, and the certificate and cipher queries return null.
 */
package com.elvalio.itelmobiledialer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * An HTTPS connection whose response body is given, for the DNS-over-HTTPS receive threads.
 */
public class FakeHttpsConnection extends HttpsURLConnection {
    private final String body;

    public FakeHttpsConnection(String body) throws MalformedURLException {
        super(new URL("https://localhost/"));
        this.body = body;
    }

    public InputStream getInputStream() {
        // Returns a fresh stream on each call, so every read sees the whole body.
        return new ByteArrayInputStream(body.getBytes());
    }

    public String getCipherSuite() {
        return null;
    }

    public Certificate[] getLocalCertificates() {
        return null;
    }

    public Certificate[] getServerCertificates() {
        return null;
    }

    public void disconnect() {
    }

    public boolean usingProxy() {
        return false;
    }

    public void connect() {
    }
}
