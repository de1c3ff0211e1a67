// Stand-in for the Linphone SDK type org.linphone.core.Transports, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** SIP listening ports: 0 disables a transport, -1 picks a random port. */
public class Transports {
    private int udpPort;
    private int tcpPort;
    private int tlsPort;

    Transports() {
    }

    public void setUdpPort(int port) {
        udpPort = port;
    }

    public void setTcpPort(int port) {
        tcpPort = port;
    }

    public void setTlsPort(int port) {
        tlsPort = port;
    }

    public int getTlsPort() {
        return tlsPort;
    }

    @Override
    public String toString() {
        return "Transports udp=" + udpPort + " tcp=" + tcpPort + " tls=" + tlsPort;
    }
}
