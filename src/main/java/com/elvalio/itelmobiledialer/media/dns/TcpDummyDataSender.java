package com.elvalio.itelmobiledialer.media.dns;

import com.elvalio.itelmobiledialer.media.MediaContext;
import com.elvalio.itelmobiledialer.media.receiver.TcpReceiverThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.Socket;

/**
 * Same scheme over plain Sockets. The frame is built by hand in one shared 2000-byte buffer and
 * sent with a TcpReceiverThread per address.
 */
public class TcpDummyDataSender {
    SIPProvider sipProvider;

    boolean started = false;

    Socket[] sockets;
    TcpReceiverThread receivers[];
    byte[] buffer = new byte[2000];

    long lastSendTime;

    public TcpDummyDataSender(SIPProvider provider) {
        this.sipProvider = provider;
    }

    public void start(int mediaType) throws IOException {
        if (SIPProvider.incomingMediaSocketAddresses.size() != 0) {
            if (!started) {
                sockets = new Socket[SIPProvider.incomingMediaSocketAddresses.size()];
                receivers = new TcpReceiverThread[SIPProvider.incomingMediaSocketAddresses.size()];

                MediaContext mediaContext = MediaContext.getInstance(sipProvider);

                int retries = 0;
                for (int i = 0; i < SIPProvider.incomingMediaSocketAddresses.size(); i++) {
                    try {
                        sockets[i] = new Socket();
                        // The connect timeout is 2000 ms. Reads time out after 20000 ms.
                        sockets[i].connect(SIPProvider.incomingMediaSocketAddresses.get(i), 2000);
                        sockets[i].setSoTimeout(20000);
                        sockets[i].setTcpNoDelay(true);

                        // Any exception here, including from connect, closes the socket and
                        // retries the same index, three times in all.
                        retries = 0;
                        receivers[i] = new TcpReceiverThread(sipProvider, mediaContext, sipProvider.mediaHandler, null);
                        receivers[i].start();
                        receivers[i].switchSocket(sockets[i], i);

                    } catch (Exception e) {
                        e.printStackTrace();

                        try {
                            sockets[i].close();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        // retry the same index, up to three times in all, then go on without it
                        if (++retries < 3)
                            i--;
                        else
                            retries = 0;
                    }
                }

                started = true;
                lastSendTime = 0;
                sendDummyData(mediaType);
            }
        }
    }

    public void sendDummyData(int mediaType) throws IOException {
        if (SIPProvider.incomingMediaSocketAddresses.size() != 0) {
            if (started) {
                if ((System.currentTimeMillis() - lastSendTime) < 10000) {
                    return;
                }
                for (Socket socket : sockets) {
                    if (socket != null && !socket.isClosed()) {
                        String randomData = "" + RandomUtil.nextInt() + RandomUtil.nextInt() + RandomUtil.nextInt() + RandomUtil.nextInt() + RandomUtil.nextInt();

                        byte[] rtpHeader = SIPProvider.getRtpHeader();
                        // The stored RTP header is copied up to the configured length. Bytes past
                        // the end of the header array, up to that length, are random. For example,
                        // a 12-byte header with length 16 fills bytes 12 to 15 randomly.
                        if(SIPProvider.getMediaConfig().getRtpHeaderLength() > 0) {
                            System.arraycopy(rtpHeader, 0, buffer, 0, rtpHeader.length > SIPProvider.getMediaConfig().getRtpHeaderLength() ? SIPProvider.getMediaConfig().getRtpHeaderLength() : rtpHeader.length);

                            for (int i = rtpHeader.length; i < SIPProvider.getMediaConfig().getRtpHeaderLength(); i++) {
                                buffer[i] = (byte)(RandomUtil.nextInt() & 0xff);
                            }
                        }
                        int randomLength;
                        if(SIPProvider.getMediaConfig().dialerMaxRandomLength > SIPProvider.getMediaConfig().dialerMinRandomLength) {
                            // The padding is min plus a remainder modulo (max - min), or just min
                            // when max is not above min.
                            randomLength = SIPProvider.getMediaConfig().dialerMinRandomLength + (RandomUtil.nextInt() % (SIPProvider.getMediaConfig().dialerMaxRandomLength - SIPProvider.getMediaConfig().dialerMinRandomLength));
                        }
                        else {
                            randomLength = SIPProvider.getMediaConfig().dialerMinRandomLength;
                        }

                        int payLoadLength = randomData.getBytes().length;

                        // after the header: length, media type, random length, payload, random padding
                        buffer[SIPProvider.getMediaConfig().getRtpHeaderLength()] = (byte)((payLoadLength + 2 + 2 + randomLength) >> 8 & 0xff);
                        // The length field counts the payload, the 2-byte type, the 2-byte padding
                        // length and the padding, but not itself. It is big-endian, so a 40-byte
                        // payload with 27 bytes of padding gives 71, written as 0x00 0x47.
                        buffer[SIPProvider.getMediaConfig().getRtpHeaderLength() + 1] = (byte)((payLoadLength + 2 + 2 + randomLength) & 0xff);
                        buffer[SIPProvider.getMediaConfig().getRtpHeaderLength() + 2] = (byte)((mediaType) >> 8 & 0xff);
                        buffer[SIPProvider.getMediaConfig().getRtpHeaderLength() + 3] = (byte)((mediaType) & 0xff);

                        buffer[SIPProvider.getMediaConfig().getRtpHeaderLength() + 4] = (byte)((randomLength >> 8 )& 0xff);
                        buffer[SIPProvider.getMediaConfig().getRtpHeaderLength() + 5] = (byte)((randomLength ) & 0xff);

                        // The payload starts after the six bytes of length, type and padding
                        // length.
                        System.arraycopy(randomData.getBytes(), 0, buffer, SIPProvider.getMediaConfig().getRtpHeaderLength()+6, payLoadLength);
                        for (int i = 0; i < randomLength; i++) {
                            buffer[SIPProvider.getMediaConfig().getRtpHeaderLength()+6 + payLoadLength + i] = (byte) (RandomUtil.nextInt() & 0xff) ;
                        }

                        // The header goes out too: with a 12-byte header, a 40-byte payload and 27
                        // bytes of padding, this is 12 + 40 + 6 + 27 = 85.
                        int frameTotalLength = SIPProvider.getMediaConfig().getRtpHeaderLength() + randomData.getBytes().length + 6 + randomLength;

                        socket.getOutputStream().write(buffer, 0, frameTotalLength);
                        socket.getOutputStream().flush();
                    }
                }
                // The time is stamped after the loop, even when no socket was written.
                lastSendTime = System.currentTimeMillis();
            }
        }
    }

    public void stop() {
        // Clearing started first makes sendDummyData a no-op. Resetting the arrays lets start
        // rebuild them.
        started = false;

        for (int i = 0; i < SIPProvider.incomingMediaSocketAddresses.size(); i++) {
            if (receivers != null && receivers[i] != null) {
                receivers[i].shutdown();
                receivers[i] = null;
            }
            try {
                if (sockets != null && sockets[i] != null) {
                    sockets[i].close();
                    sockets[i] = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        receivers = null;
        sockets = null;
        lastSendTime = 0;
    }

}
