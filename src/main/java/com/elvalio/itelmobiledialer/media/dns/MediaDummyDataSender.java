package com.elvalio.itelmobiledialer.media.dns;

import com.elvalio.itelmobiledialer.media.MediaContext;
import com.elvalio.itelmobiledialer.media.receiver.TlsReceiverThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import app.net.tls2.PseudoTlsSocket;

import java.io.IOException;

/**
 * Same scheme over PseudoTlsSocket, with a TlsReceiverThread per address. Framing and padding are
 * left to writePaddedData.
 */
public class MediaDummyDataSender {
    SIPProvider sipProvider;

    boolean started = false;

    PseudoTlsSocket[] senders;
    TlsReceiverThread receivers[];

    long lastSendTime;

    public MediaDummyDataSender(SIPProvider provider) {
        this.sipProvider = provider;
    }

    public void start(int mediaType) throws IOException {
        if (SIPProvider.incomingMediaSocketAddresses.size() != 0) {
            if (!started) {
                senders = new PseudoTlsSocket[SIPProvider.incomingMediaSocketAddresses.size()];
                receivers = new TlsReceiverThread[SIPProvider.incomingMediaSocketAddresses.size()];

                MediaContext mediaContext = MediaContext.getInstance(sipProvider);

                int retries = 0;
                for (int i = 0; i < SIPProvider.incomingMediaSocketAddresses.size(); i++) {
                    try {
                        senders[i] = new PseudoTlsSocket();
                        // The connect timeout is 2000 ms. Reads time out after 20000 ms.
                        senders[i].connect(SIPProvider.incomingMediaSocketAddresses.get(i), 2000);
                        senders[i].setTimeout(20000);
                        senders[i].setTcpNoDelay(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If the connect throws, the handshake is not done, so the socket is closed
                    // and the same index is tried again. After three failed tries the loop moves
                    // on and that address gets no receiver.
                    if (senders[i].isHandshakeDone()) {
                        retries = 0;
                        receivers[i] = new TlsReceiverThread(sipProvider, mediaContext, sipProvider.mediaHandler, null);
                        receivers[i].start();
                        // The receiver thread is started before it is given its socket and index.
                        receivers[i].switchSocket(senders[i], i);
                    } else {

                        try {
                            senders[i].close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // retry the same index, up to three times in all, then go on without it
                        if (++retries < 3)
                            i--;
                        else
                            retries = 0;
                    }
                }
                started = true;
                // A last send time of zero passes the 10-second check, so the first frame goes out
                // at once.
                lastSendTime = 0;
                sendDummyData(mediaType);
            }
        }
    }

    public void sendDummyData(int mediaType) throws IOException {
        if (SIPProvider.incomingMediaSocketAddresses.size() != 0) {
            if (started) {
                // Calls within 10000 ms of the last send do nothing.
                if ((System.currentTimeMillis() - lastSendTime) < 10000) {
                    return;
                }
                for (PseudoTlsSocket sender : senders) {
                    if (sender != null && !sender.isClosed()) {
                        String randomData = "" + RandomUtil.nextInt() + RandomUtil.nextInt() + RandomUtil.nextInt() + RandomUtil.nextInt() + RandomUtil.nextInt();

                        int randomLength;
                        if(SIPProvider.getMediaConfig().dialerMaxRandomLength > SIPProvider.getMediaConfig().dialerMinRandomLength) {
                            // The padding is min plus a remainder modulo (max - min), or just min
                            // when max is not above min. For example, min 10, max 50 and a draw of
                            // 57 give 27.
                            randomLength = SIPProvider.getMediaConfig().dialerMinRandomLength + (RandomUtil.nextInt() % (SIPProvider.getMediaConfig().dialerMaxRandomLength - SIPProvider.getMediaConfig().dialerMinRandomLength));
                        }
                        else {
                            randomLength = SIPProvider.getMediaConfig().dialerMinRandomLength;
                        }

                        sender.writePaddedData(randomData.getBytes(), 0, randomData.getBytes().length, mediaType, randomLength);
                    }
                }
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
                if (senders != null && senders[i] != null) {
                    senders[i].close();
                    senders[i] = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        receivers = null;
        senders = null;
        lastSendTime = 0;
    }

}
