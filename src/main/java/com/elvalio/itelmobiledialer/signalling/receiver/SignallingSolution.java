/*
 * Holds the current signalling solution, a number from 0 to 4, as static state shared by every
 * caller. It gives a readable name and predicates that group the numbers by transport.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

public class SignallingSolution {
    static int current;

    public static void setCurrent(final int current) {
        // The stored value is the remainder modulo 5, one for each solution 0 to 4: setCurrent(6)
        // stores 1. A negative argument keeps its sign (-1 stays -1), and describe() then returns
        // "UNKNOWN".
        SignallingSolution.current = current % 5;
    }

    public static String describe() {
        switch (current) {
            case 1:
                return "EF_SIGNALLING_SOLUTION_UDP_UDP_SIP";
            case 0:
                return "EF_SIGNALLING_SOLUTION_UDP_UDP_SIP_BASE64";
            case 2:
                return "EF_SIGNALLING_SOLUTION_TCP_UDP";
            case 3:
                return "EF_SIGNALLING_SOLUTION_UDP_UDP_DIP";
            case 4:
                return "EF_SIGNALLING_SOLUTION_TCP_TCP";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Cycles only through 0 to 3, so from 3 it returns to 0 and from 4 it goes to 1; 4 (TCP_TCP)
     * is reached only through setCurrent.
     */
    public static void advance() {
        current = ++current % 4;
    }

    public static boolean isTcpTcp() {
        return current == 4;
    }

    /**
     * True for 0 to 3, and false for 4 and for any negative value left by setCurrent.
     */
    public static boolean isNotTcpTcp() {
        return (current == 2) || (current == 3) || (current == 1) || (current == 0);
    }
    public static boolean isBase64Solution() {
        return current == 0 ;
    }

    /**
     * Value 3 counts here and also in isUdpBased, so these groups overlap.
     */
    public static boolean isTcpUdp() {
        return (current == 2) || (current == 3);
    }

    public static boolean isTcpBased() {
        return (current == 2) || (current == 4);
    }

    public static boolean isUdpBased() {
        return (current == 3) || (current == 1)|| (current == 0);
    }

    public static int getCurrent() {
        return current;
    }

}
