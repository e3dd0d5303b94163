/*
 * Validates and holds everything needed to reach one server: a host and port turned into a Url,
 * plus the DNS, socket, TLS, proxy and protocol settings. The constructor rejects a bad scheme,
 * host or port with IllegalArgumentException, and a missing required argument with a
 * NullPointerException naming it, so an instance is complete once built. equals, hashCode and
 * sameConfig cover the same fields, so equal addresses hash alike and can serve as map keys.
 */
package app.core;

import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public final class ConnectionAddress {

    public final Url url;

    public final Dns dns;
    public final SocketFactory socketFactory;
    /**
     * Required like the other non-annotated fields: the constructor throws NullPointerException
     * when it is null. Unlike them it is private and not final.
     */
    private ProxyAuthenticator proxyAuthenticator;
    public final List<Protocol> protocols;
    public final List<ConnectionSpec> connectionSpecs;

    public final ProxySelector proxySelector;
    /**
     * May be null; toString then shows proxySelector instead.
     */
    @Nullable
    public final Proxy proxy;
    @Nullable
    public final SSLSocketFactory sslSocketFactory;
    @Nullable
    public final HostnameVerifier hostnameVerifier;
    @Nullable
    public final CertificatePinner certificatePinner;

    public ConnectionAddress(final String uriHost, final int uriPort, final Dns dns,
            final SocketFactory socketFactory, @Nullable final SSLSocketFactory sslSocketFactory, @Nullable final HostnameVerifier hostnameVerifier,
            @Nullable final CertificatePinner certificatePinner,
            final ProxyAuthenticator proxyAuthenticator,
            @Nullable final Proxy proxy, final List<Protocol> protocols, final List<ConnectionSpec> connectionSpecs,
            final ProxySelector proxySelector) {

        // Zero start offset for Url.canonicalize below, so the whole host string is canonicalized.
        final byte code = 0;

        final Url.Builder builder = new Url.Builder();

        // The scheme follows the TLS factory alone: https when one is given, http otherwise.
        final String s = sslSocketFactory != null ? "https" : "http";

        if (s.equalsIgnoreCase("http")) {

            builder.scheme = "http";

        } else {

            if (!s.equalsIgnoreCase("https")) {

                throw new IllegalArgumentException("unexpected scheme: "
                        + s);
            }

            builder.scheme = "https";
        }

        if (uriHost == null) {

            throw new NullPointerException("host == null");
        }

        final String host = uriHost;
        final int pos = code;
        final int limit = uriHost.length();
        final boolean b = false;

        // The host is canonicalized from offset 0 to its length with Url.canonicalize, then passed
        // through Timeouts.canonicalizeHost; a null result rejects the host.
        final String canonicalHost = Timeouts
                .canonicalizeHost(Url.canonicalize(host, pos,
                        limit, b));

        if (canonicalHost == null) {

            throw new IllegalArgumentException("unexpected host: "
                    + uriHost);
        }

        builder.host = canonicalHost;

        // Accepts 1 to 65535; 0, negatives and 65536 throw.
        if (uriPort <= 0 || uriPort > 65535) {

            throw new IllegalArgumentException("unexpected port: "
                    + uriPort);
        }

        builder.port = uriPort;

        // The url is built before the remaining null checks, so a bad host or port is reported
        // first even when dns or other arguments are also null.
        this.url = builder.build();

        if (dns == null) {

            throw new NullPointerException("dns == null");
        }

        this.dns = dns;

        if (socketFactory == null) {

            throw new NullPointerException("socketFactory == null");
        }

        this.socketFactory = socketFactory;

        if (proxyAuthenticator == null) {

            throw new NullPointerException("proxyAuthenticator == null");
        }

        this.proxyAuthenticator = proxyAuthenticator;

        if (protocols == null) {

            throw new NullPointerException("protocols == null");
        }

        // Each list goes through Timeouts.immutableList after its null check, and equality and
        // hashing use the stored lists.
        this.protocols = Timeouts.immutableList(protocols);

        if (connectionSpecs == null) {

            throw new NullPointerException("connectionSpecs == null");
        }

        this.connectionSpecs = Timeouts.immutableList(connectionSpecs);

        if (proxySelector == null) {

            throw new NullPointerException("proxySelector == null");
        }

        this.proxySelector = proxySelector;

        // These four are optional and stored without checks.
        this.proxy = proxy;
        this.sslSocketFactory = sslSocketFactory;
        this.hostnameVerifier = hostnameVerifier;
        this.certificatePinner = certificatePinner;
    }

    @Override
    public final boolean equals(@Nullable final Object other) {

        // Two addresses are equal when their urls match and sameConfig holds for every other
        // field.
        return other instanceof ConnectionAddress && this.url
                .equals(((ConnectionAddress) other).url) && this
                .sameConfig((ConnectionAddress) other);
    }

    @Override
    public final int hashCode() {

        // Folds each field into the result with the multiply-by-31 scheme, starting from 17. A
        // null optional field contributes 0, which keeps hashCode in step with the null-tolerant
        // comparisons in sameConfig.
        int result = 17;

        result = 31 * result + this.url.hashCode();
        result = 31 * result + this.dns.hashCode();
        result = 31 * result + this.proxyAuthenticator.hashCode();
        result = 31 * result + this.protocols.hashCode();
        result = 31 * result + this.connectionSpecs.hashCode();
        result = 31 * result + this.proxySelector.hashCode();
        result = 31 * result + (this.proxy != null ? this.proxy.hashCode() : 0);
        result = 31 * result + (this.sslSocketFactory != null ? this.sslSocketFactory.hashCode() : 0);
        result = 31 * result + (this.hostnameVerifier != null ? this.hostnameVerifier.hashCode() : 0);
        result = 31 * result + (this.certificatePinner != null ? this.certificatePinner.hashCode() : 0);

        return result;
    }

    /**
     * Compares every field except the url, using Timeouts.equalOrNull for the nullable ones, then
     * matches only the url port. Two addresses for different hosts on the same port with the same
     * settings therefore pass.
     */
    final boolean sameConfig(final ConnectionAddress other) {

        return this.dns.equals(other.dns) && this.proxyAuthenticator
                .equals(other.proxyAuthenticator) && this.protocols
                .equals(other.protocols) && this.connectionSpecs
                .equals(other.connectionSpecs) && this.proxySelector
                .equals(other.proxySelector) && Timeouts
                .equalOrNull(this.proxy, other.proxy) && Timeouts
                .equalOrNull(this.sslSocketFactory, other.sslSocketFactory) && Timeouts
                .equalOrNull(this.hostnameVerifier, other.hostnameVerifier) && Timeouts
                .equalOrNull(this.certificatePinner, other.certificatePinner) && this.url.port == other.url.port;
    }

    @Override
    public final String toString() {

        final StringBuilder sb = new StringBuilder();

        // Prints host and port only, then the proxy when one is set, or otherwise the selector.
        final StringBuilder sb2 = sb.append("Address{").append(this.url.host).append(":").append(this.url.port);

        if (this.proxy != null) {

            sb2.append(", proxy=").append(this.proxy);

        } else {

            sb2.append(", proxySelector=").append(this.proxySelector);
        }

        sb2.append("}");

        return sb2.toString();
    }
}
