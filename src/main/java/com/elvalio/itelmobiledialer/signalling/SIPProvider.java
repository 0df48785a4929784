package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.media.PacketHandler;
import com.elvalio.itelmobiledialer.media.dns.MediaDummyDataSender;
import com.elvalio.itelmobiledialer.media.dns.TcpDummyDataSender;
import com.elvalio.itelmobiledialer.media.dns.UdpDummyDataSender;
import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.receiver.SignallingSolution;
import com.elvalio.itelmobiledialer.signalling.socket.TcpSocketProvider;
import com.elvalio.itelmobiledialer.signalling.socket.TlsSocketProvider;
import com.elvalio.itelmobiledialer.signalling.socket.UdpSocketProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.zoomtalk.marhaba_76804.R;

import app.net.tls2.PseudoTlsSocket;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Registers with the signalling server over the transport that SignallingSolution selects, and
 * handles what the receive threads read. A message the server sends starts with a header of
 * getHeaderLength() bytes that the rest is XORed with; stripHeader undoes it.
 */
public class SIPProvider {
    private static final byte[] CONNECTION_KEY = {0x17, 0x03, 0x03};
    private static final byte[] RTP_HEADER = {(byte) 0x80};
    private static final int MEDIA_TYPE_AUDIO = 1;
    private static SIPProvider instance;
    private static final Config config = new Config();

    public static volatile boolean running = true, threadsRunning = true, providerActive = true;
    public static boolean dnsHeaderMode;
    public static InetSocketAddress currentServerAddress, serverAddress, remoteAddress;
    public static final ArrayList<InetSocketAddress> incomingMediaSocketAddresses = new ArrayList<InetSocketAddress>();
    public static DatagramSocket videoSocket;
    public static InetSocketAddress videoEndpoint;

    public final ByteArray HEADER = new ByteArray(CONNECTION_KEY);
    public boolean useXorEncoding = true;
    public int enableSocialBypass = 1, socialPacketSendingLimit = 1, signallingPacketSendingLimit;
    public final ArrayList<InetSocketAddress> signallingReplySendingAddress = new ArrayList<InetSocketAddress>();
    public String userName = "", password = "", operatorCode = "", imei = "";
    public String signalingExtension = "";
    public boolean signallingTls;
    public PseudoTlsSocket tlsSocket;
    public final PacketHandler mediaHandler = new PacketHandler();
    public volatile boolean mediaResetPending;
    public int mediaFramingMode = 1;

    private final Context context;
    private final ProtocolInfo signalingProtocol;
    private final int headerLength, mediaSolution;
    private TcpSocketProvider tcpProvider;
    private TlsSocketProvider tlsProvider;
    private UdpSocketProvider udpProvider;
    private volatile boolean replied;

    /** Media settings that the dummy-data senders and media receive threads read. */
    public static class Config {
        public int dialerMinRandomLength = 10, dialerMaxRandomLength = 50;
        public String mediaEncodeExtension = "";
        int rtpHeaderLength = 12;

        public int getRtpHeaderLength() {
            return rtpHeaderLength;
        }
    }

    public SIPProvider(Context context) {
        this.context = context;
        Resources res = context.getResources();
        signalingProtocol = new ProtocolInfo(res.getString(R.string.signalling_server));
        serverAddress = ProtocolInfo.getSocketAddress(signalingProtocol.getAddressList().get(0));
        SignallingSolution.setCurrent(res.getInteger(R.integer.signalling_solution));
        signallingTls = res.getBoolean(R.bool.signalling_tls);
        headerLength = res.getInteger(R.integer.header_length);
        mediaSolution = res.getInteger(R.integer.media_solution);
        instance = this;
    }

    public static SIPProvider getInstance() {
        return instance;
    }

    public static Config getMediaConfig() {
        return config;
    }

    public static byte[] getConnectionKey() {
        return CONNECTION_KEY;
    }

    public static byte[] getRtpHeader() {
        return RTP_HEADER;
    }

    public static String getVersion() {
        return "1.0";
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public ProtocolInfo getCurrentSignalingProtocol() {
        return signalingProtocol;
    }

    public String getCurrentSignalingExtension() {
        return signalingExtension;
    }

    /**
     * Sends the registration every half second until the server answers, at most 20 times: UDP
     * and TLS drop a message while their socket is still being made.
     */
    public void register(String userName, String password) {
        this.userName = userName;
        this.password = password;
        replied = false;
        new Thread("Registration") {
            @Override
            public void run() {
                for (int attempt = 0; attempt < 20 && !replied; attempt++) {
                    try {
                        send(new ByteArray(2000).append("REGISTER sip:" + SIPProvider.this.userName + " SIP/2.0\r\n")
                                .append("P=" + SIPProvider.this.password + "\r\n\r\n"));
                        sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private synchronized void send(ByteArray message) throws IOException {
        if (!SignallingSolution.isTcpBased()) {
            if (udpProvider == null)
                udpProvider = new UdpSocketProvider(this);
            udpProvider.send(message, serverAddress);
        } else if (signallingTls) {
            if (tlsProvider == null)
                tlsProvider = new TlsSocketProvider(this);
            tlsProvider.send(message);
        } else {
            if (tcpProvider == null)
                tcpProvider = new TcpSocketProvider(this);
            tcpProvider.send(message);
        }
    }

    /** XORs data with the connection key. */
    public void encrypt(ByteArray data) {
        for (int i = 0; i < data.length; i++)
            data.arr[data.offset + i] ^= CONNECTION_KEY[i % CONNECTION_KEY.length];
    }

    /** Drops the header in front of data after XORing the rest with it. */
    public void stripHeader(ByteArray data) {
        int length = Math.min(headerLength, data.length);
        for (int i = length; i < data.length; i++)
            data.arr[data.offset + i] ^= data.arr[data.offset + i % length];
        data.offset += length;
        data.length -= length;
    }

    public void onDataReceived(ByteArray data) {
        handleMessage(data.toString());
    }

    public void onDatagramReceived(ByteArray data, InetSocketAddress from) {
        onDataReceived(data);
    }

    public void receiveData(byte[] data, int length) {
        handleMessage(new String(data, 0, length));
    }

    /** For the DNS and Base64 UDP receivers, which pass a message type beside the data. */
    public void handleData(byte[] data, int length, int type) {
        handleMessage(new String(data, 0, length));
    }

    /**
     * The one handling path. A "SIP/2.0 200" reply registers, and its "Media: host:port" lines
     * name the media servers; any other reply is an invalid login. The status goes to the screen
     * by local broadcast.
     */
    private void handleMessage(String message) {
        if (!message.startsWith("SIP/2.0 "))
            return;
        replied = true;
        boolean registered = message.startsWith("SIP/2.0 200");
        if (registered) {
            incomingMediaSocketAddresses.clear();
            for (String line : message.split("\r\n")) {
                if (line.startsWith("Media: "))
                    incomingMediaSocketAddresses.add(ProtocolInfo.getSocketAddress(line.substring(7)));
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter").putExtra(
                "com.elvalio.itelmobiledialer.message.update_display_status",
                context.getString(registered ? R.string.registered : R.string.invalid_login)));
        if (registered)
            startMedia();
    }

    /** Starts the dummy-data sender that media_solution names; it connects to each media server. */
    private void startMedia() {
        new Thread("MediaStart") {
            @Override
            public void run() {
                try {
                    if (mediaSolution == 2)
                        new UdpDummyDataSender(SIPProvider.this).start(MEDIA_TYPE_AUDIO);
                    else if (mediaSolution == 4)
                        new MediaDummyDataSender(SIPProvider.this).start(MEDIA_TYPE_AUDIO);
                    else
                        new TcpDummyDataSender(SIPProvider.this).start(MEDIA_TYPE_AUDIO);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
