/*
 * A stand-in for Alibaba Cloud HTTPDNS's DegradationFilter (com.alibaba.sdk.android.httpdns, a
 * vendor SDK that is not rebuilt here): the caller's rule for when a host must use normal DNS.
 */
package com.alibaba.sdk.android.httpdns;

public interface DegradationFilter {

    /**
     * @return true when hostName must be resolved by normal DNS instead of HTTPDNS
     */
    boolean shouldDegradeHttpDNS(String hostName);
}
