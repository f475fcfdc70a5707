/*
 * A stand-in for Alibaba Cloud HTTPDNS's HttpDnsService (com.alibaba.sdk.android.httpdns, a vendor
 * SDK that is not rebuilt here). The service that HttpDns hands out resolves nothing itself:
 * getIpByHostAsync gives back no IP, so callers fall back to normal DNS.
 */
package com.alibaba.sdk.android.httpdns;

import java.util.ArrayList;

public interface HttpDnsService {

    void setDegradationFilter(DegradationFilter filter);

    void setPreResolveHosts(ArrayList<String> hosts);

    void setExpiredIPEnabled(boolean enabled);

    /**
     * @return the host's IP, or null when the caller must use normal DNS
     */
    String getIpByHostAsync(String host);
}
