package app.util.text.builder;

public class LogHelper {

    /** A builder that starts with prefix, for names made of parts. */
    public static StringBuilder prefixed(String prefix) {
        return new StringBuilder(prefix);
    }
}
