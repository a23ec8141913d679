/*
 * Builds system keys for virtual-machine environments from an instance id that subclasses fetch
 * from a metadata service, and falls back to the parent generator when no id is obtained. The
 * first non-null id is kept in a field shared by compatibility checks and key generation. Keys
 * carrying the subclass prefix are validated against the key LicenseManager reports for the
 * current data-source profile.
 */
package org.prinevik.apps.license;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.prinevik.commons.util.DynamicDataSourceManager;

public abstract class VmSystemKeyGenerator extends DefaultSystemKeyGenerator {
    public static final String PROPERTY_METADATA_HOST = "wflow.metadata.host";

    /**
     * Stays null until a lookup returns an id, so each failed lookup is retried on the next call.
     */
    protected String metaDataInstanceId;
        
    @Override
    abstract public String getSystemKeyPrefix();
    
    @Override
    public boolean isEnvironmentCompatible() {
        // Passes false so the compatibility probe does not log a warning when no metadata is
        // reachable.
        String metaDataInstanceId = internalGetMetaDataInstanceId(false);        
        boolean isEnvCompatible = (metaDataInstanceId != null);
        return isEnvCompatible;
    }
    
    @Override
    public String generateSystemKey(String profile) {
        String systemKey = internalGetMetaDataInstanceId(true);
        if (systemKey != null) {
            // A prefix "P-" and id "abc" give "P-abc".
            systemKey = getSystemKeyPrefix() + systemKey;
        } else {
            systemKey = super.generateSystemKey(profile);
        }
        return systemKey;
    }
    
    @Override
    public boolean isSystemKeyValid(String systemKey) {
        // Null keys and keys without this prefix are left to the parent's validation.
        if (systemKey != null && systemKey.startsWith(getSystemKeyPrefix())) {
            String profile = DynamicDataSourceManager.getCurrentProfile();
            String currentSystemKey = LicenseManager.getSystemKey(profile);
            
            return currentSystemKey.equals(systemKey);
        } else {
            return super.isSystemKeyValid(systemKey);
        }
    }
    
    private String internalGetMetaDataInstanceId(boolean logWarning) {
        if (metaDataInstanceId == null) {
            metaDataInstanceId = getMetaDataInstanceId(logWarning);
        }
        return metaDataInstanceId;
    }
    
    protected abstract String getMetaDataInstanceId(boolean logWarning);

    /**
     * The metadata service's host[:port]: the system property wflow.metadata.host, else the real host.
     */
    protected String getMetaDataHost(String host) {
        return System.getProperty(PROPERTY_METADATA_HOST, host);
    }
    
    protected HttpClient getHttpClient(int timeoutInSeconds) throws IOException {
        // Seconds become milliseconds for connect, pool-lease and read timeouts, e.g. 5 gives
        // 5000.
        RequestConfig config =  RequestConfig.custom()
                        .setConnectTimeout(timeoutInSeconds * 1000)
                        .setConnectionRequestTimeout(timeoutInSeconds * 1000)
                        .setSocketTimeout(timeoutInSeconds * 1000)
                        .build();
                
        // Automatic retries are off, so one failed request ends the attempt.
        CloseableHttpClient httpClient = HttpClientBuilder.create()
                    .disableAutomaticRetries()
                    .setDefaultRequestConfig(config)                    
                    .build();
        return httpClient;
    }
}
