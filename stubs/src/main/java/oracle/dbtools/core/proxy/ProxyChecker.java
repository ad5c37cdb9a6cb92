// Stand-in for the maker's HTTP proxy selection (oracle.dbtools.core.proxy.ProxyChecker).
package oracle.dbtools.core.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Decides whether a host is reached through the configured HTTP proxy: hosts matching the
 * non-proxy list ({@code |}- or {@code ,}-separated, {@code *} as wildcard, like
 * {@code http.nonProxyHosts}) go direct, as does everything when no proxy is set.
 */
public final class ProxyChecker {
    private final URI proxy;
    private final List<Pattern> nonProxyHosts;

    private ProxyChecker(Builder b) {
        this.proxy = b.proxy;
        this.nonProxyHosts = Collections.unmodifiableList(new ArrayList<>(b.nonProxyHosts));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The proxy, or null when none is set. */
    public URI getProxy() {
        return proxy;
    }

    /** Whether requests to the host go through the proxy. */
    public boolean useProxy(String host) {
        if (proxy == null) {
            return false;
        }
        if (host == null) {
            return true;
        }
        String h = host.toLowerCase(Locale.ROOT);
        for (Pattern p : nonProxyHosts) {
            if (p.matcher(h).matches()) {
                return false;
            }
        }
        return true;
    }

    public boolean useProxy(URI target) {
        return useProxy(target == null ? null : target.getHost());
    }

    /** The java.net proxy to use for the target (NO_PROXY when direct). */
    public Proxy proxyFor(URI target) {
        if (!useProxy(target)) {
            return Proxy.NO_PROXY;
        }
        int port = proxy.getPort() > 0 ? proxy.getPort() : 80;
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxy.getHost(), port));
    }

    public static final class Builder {
        private URI proxy;
        private final List<Pattern> nonProxyHosts = new ArrayList<>();

        private Builder() {
        }

        public Builder proxy(URI proxy) {
            this.proxy = proxy;
            return this;
        }

        /** Adds the hosts of a {@code |}- or {@code ,}-separated list; null adds none. */
        public Builder nonProxyHosts(String hosts) {
            if (hosts != null) {
                for (String h : hosts.split("[|,]")) {
                    String t = h.trim().toLowerCase(Locale.ROOT);
                    if (!t.isEmpty()) {
                        nonProxyHosts.add(Pattern.compile(Pattern.quote(t).replace("*", "\\E.*\\Q")));
                    }
                }
            }
            return this;
        }

        public ProxyChecker build() {
            return new ProxyChecker(this);
        }
    }
}
