/*
 * Supplies the GCP prefix and the instance-id lookup for VmSystemKeyGenerator, fetching the VM's
 * id from the metadata server.
 */
package org.prinevik.apps.license;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.prinevik.commons.util.LogUtil;

public class GcpSystemKeyGenerator extends VmSystemKeyGenerator {

    @Override
    public String getSystemKeyPrefix() {
        return LicenseInfo.getInstance().getLicensePrefix() + "-GCP-";
    }

    @Override
    protected String getMetaDataInstanceId(boolean logWarning) {
        String systemKey = null;

        try {
            // The host comes from getMetaDataHost, given "metadata".
            String instanceMetaDataUrl = "http://" + getMetaDataHost("metadata") + "/computeMetadata/v1/instance/id";

            HttpClient httpClient = getHttpClient(1);
            HttpRequestBase request = new HttpGet(instanceMetaDataUrl);
            // The metadata server answers only requests that carry this header.
            request.addHeader("Metadata-Flavor", "Google");
            HttpResponse response = httpClient.execute(request);

            if (response.getStatusLine().getStatusCode() == 200) {
                String instanceId = EntityUtils.toString(response.getEntity(), "UTF-8");
                // A body containing a space is not taken as an id, so the key stays null.
                if (!instanceId.contains(" ")) {
                    systemKey = instanceId;
                }
            }

        } catch (Exception e) {
            // Any failure returns null; the warning is logged only when logWarning is true, so
            // callers can probe quietly.
            if (logWarning) {
                LogUtil.warn(LicenseManager.class.getName(), "Error retrieving system key from GCP instance metadata: " + e.getMessage());
            }
        }

        return systemKey;
    }
}
