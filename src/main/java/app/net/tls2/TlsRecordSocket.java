package app.net.tls2;

import com.elvalio.itelmobiledialer.protocol.builder.FrameReader;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * TLS connection that carries records. readData reads one message: a two-byte big-endian length,
 * then the message. A media record (writeFrame, readRecord) is the RTP header, a two-byte length
 * of what follows it, the two-byte media type, the two-byte padding length, the payload and the
 * padding.
 */
public class TlsRecordSocket extends SslClientSocket {
    public int readData(byte[] buffer) throws IOException {
        return FrameReader.readFrame(in, buffer);
    }

    /** Reads one media record; buffer gets its header and payload, and their length is returned. */
    public int readRecord(byte[] buffer) throws IOException {
        int rtpHeaderLength = SIPProvider.getMediaConfig().getRtpHeaderLength();
        DataInputStream data = new DataInputStream(in);
        data.readFully(buffer, 0, rtpHeaderLength);
        int length = data.readUnsignedShort();
        data.readUnsignedShort();
        int padding = data.readUnsignedShort();
        int payload = length - 4 - padding;
        if (payload < 0 || rtpHeaderLength + payload > buffer.length)
            throw new ArrayIndexOutOfBoundsException(length);
        data.readFully(buffer, rtpHeaderLength, payload);
        data.skipBytes(padding);
        return rtpHeaderLength + payload;
    }

    /** Writes data as one media record with padding random bytes behind it. */
    public void writeFrame(byte[] data, int offset, int length, int mediaType, int padding) throws IOException {
        int rtpHeaderLength = SIPProvider.getMediaConfig().getRtpHeaderLength();
        byte[] record = new byte[rtpHeaderLength + 6 + length + padding];
        new java.util.Random().nextBytes(record);
        int pos = rtpHeaderLength;
        int rest = length + 4 + padding;
        record[pos++] = (byte) (rest >> 8);
        record[pos++] = (byte) rest;
        record[pos++] = (byte) (mediaType >> 8);
        record[pos++] = (byte) mediaType;
        record[pos++] = (byte) (padding >> 8);
        record[pos++] = (byte) padding;
        System.arraycopy(data, offset, record, pos, length);
        write(record, 0, record.length);
    }
}
