package app.common.util.log;

public class LogHelper {

    /** length rounded up to a whole number of blocks. */
    public static int paddedLength(int block, int length) {
        return (length + block - 1) / block * block;
    }
}
