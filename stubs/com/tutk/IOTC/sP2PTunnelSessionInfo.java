/* Replacement for TUTK's P2PTunnel SDK: session info, which this replacement never sends. */
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {
}
