/*
 * Converts domain names between Unicode and ASCII-compatible form with java.net.IDN, returning the
 * DNS root name's ASCII form unchanged without calling IDN.
 */
package unnamed;

import java.net.IDN;

import org.minidns.dnsname.DnsName;

public class IdnDomainNameMapper implements DomainNameMapper {
    @Override
    public String toUnicode(String domainName) {
        return IDN.toUnicode(domainName);
    }

    @Override
    public String toAscii(String domainName) {
        return DnsName.ROOT.ace.equals(domainName) ? DnsName.ROOT.ace : IDN.toASCII(domainName);
    }
}
