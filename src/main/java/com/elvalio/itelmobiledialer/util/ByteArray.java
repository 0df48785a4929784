/*
 * Holds bytes in arr between offset and offset + length and grows arr on demand. The append
 * methods write after the content. prepend writes before it, reusing free room below offset when
 * there is enough and otherwise shifting the content up first.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * Growable byte buffer: the data is arr[offset] to arr[offset + length - 1].
 */
public class ByteArray {
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(byte[] data) {
        this(data.length);
        copy(data);
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    public int getLength() {
        return length;
    }

    /**
     * Grows to exactly size and copies all of arr, so every append past the capacity reallocates
     * again.
     */
    private void ensureCapacity(int size) {
        if (size > arr.length) {
            byte[] bigger = new byte[size];
            System.arraycopy(arr, 0, bigger, 0, arr.length);
            arr = bigger;
        }
    }

    /** Replaces the content with data. */
    public void copy(byte[] data) {
        ensureCapacity(data.length);
        System.arraycopy(data, 0, arr, 0, data.length);
        offset = 0;
        length = data.length;
    }

    public ByteArray appendByte(int b) {
        // Room is counted from index 0, because the content starts at offset.
        ensureCapacity(offset + length + 1);
        arr[offset + length++] = (byte) b;
        return this;
    }

    public ByteArray append(String text) {
        byte[] bytes = text.getBytes();
        ensureCapacity(offset + length + bytes.length);
        System.arraycopy(bytes, 0, arr, offset + length, bytes.length);
        length += bytes.length;
        return this;
    }

    /** Puts head's bytes in front of this content. */
    public void prepend(ByteArray head) {
        // When fewer bytes are free below offset than head holds, the content moves up to
        // head.length. For example, "body" at offset 0 with a two-byte head grows arr to 6 and
        // moves to offset 2, and the next line brings offset back to 0.
        if (offset < head.length) {
            ensureCapacity(head.length + length);
            System.arraycopy(arr, offset, arr, head.length, length);
            offset = head.length;
        }
        offset -= head.length;
        System.arraycopy(head.arr, head.offset, arr, offset, head.length);
        length += head.length;
    }

    @Override
    public String toString() {
        return new String(arr, offset, length);
    }
}
