package com.elvalio.itelmobiledialer.service;

/**
 * Dialer-wide modes. dialerMode 106 carries UDP signalling in DNS packets; payloadEncoding 103
 * means TCP replies are Base64 encoded, as the TCP provider encodes what it sends.
 */
public class DialerService {
    public static int dialerMode = 0;
    public static int payloadEncoding = 103;
}
