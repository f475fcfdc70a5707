/*
 * A stand-in for Alibaba Cloud HTTPDNS's HttpDns (com.alibaba.sdk.android.httpdns, a vendor SDK
 * that is not rebuilt here). The HTTPDNS servers can't be reached, so the service it hands out
 * resolves nothing itself: every lookup gives back no IP and callers fall back to normal DNS. The
 * settings are kept, and the caller's degradation filter is still asked on each lookup.
 */
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpDns {

    // One service per account, as the SDK gives.
    private static final Map<String, HttpDnsService> services = new HashMap<String, HttpDnsService>();

    private HttpDns() {
    }

    public static synchronized HttpDnsService getService(Context context, String accountId) {
        HttpDnsService service = services.get(accountId);
        if (service == null) {
            service = new NoHttpDnsService();
            services.put(accountId, service);
        }
        return service;
    }

    private static final class NoHttpDnsService implements HttpDnsService {

        private DegradationFilter filter;
        private final List<String> preResolveHosts = new ArrayList<String>();
        private boolean expiredIPEnabled;

        @Override
        public synchronized void setDegradationFilter(DegradationFilter filter) {
            this.filter = filter;
        }

        @Override
        public synchronized void setPreResolveHosts(ArrayList<String> hosts) {
            // Nothing is resolved ahead: the hosts are only noted.
            preResolveHosts.clear();
            preResolveHosts.addAll(hosts);
        }

        @Override
        public synchronized void setExpiredIPEnabled(boolean enabled) {
            expiredIPEnabled = enabled;
        }

        @Override
        public String getIpByHostAsync(String host) {
            DegradationFilter f;
            synchronized (this) {
                f = filter;
            }
            // The filter is asked as the SDK asks it; either way no IP comes back.
            if (f != null) {
                f.shouldDegradeHttpDNS(host);
            }
            return null;
        }
    }
}
