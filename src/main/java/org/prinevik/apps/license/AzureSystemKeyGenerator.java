/*
 * Reads the Azure VM ID as plain text from the instance metadata service so that it can serve as
 * the system key on Azure. The method returns null, logging a warning only when logWarning is set,
 * if the request fails, the status is not 200, or the body looks like an error message.
 */
package org.prinevik.apps.license;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.prinevik.commons.util.LogUtil;

public class AzureSystemKeyGenerator extends VmSystemKeyGenerator {

    @Override
    public String getSystemKeyPrefix() {
        return LicenseInfo.getInstance().getLicensePrefix() + "-AZURE-";
    }

    @Override
    protected String getMetaDataInstanceId(boolean logWarning) {                
        String systemKey = null;
        try {
            String instanceMetaDataUrl = "http://" + getMetaDataHost("169.254.169.254") + "/metadata/instance/compute/vmId?api-version=2017-08-01&format=text";
            HttpClient httpClient = getHttpClient(1);
            HttpRequestBase request = new HttpGet(instanceMetaDataUrl);
            // Azure's metadata endpoint rejects requests that lack the "Metadata: true" header.
            request.addHeader("Metadata", "true");

            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) { //check http status is a success
                // The whole body is the ID, because the URL asks for format=text; no JSON parsing
                // is needed.
                String instanceId = EntityUtils.toString(response.getEntity(), "UTF-8");
                // A body containing a space is treated as an error message, which leaves the
                // result null.
                if (!instanceId.contains(" ")) { // make sure it is not an error message
                    systemKey = instanceId;
                }
            }
        } catch (Exception e) {
            if (logWarning) {
                LogUtil.warn(LicenseManager.class.getName(), "Error retrieving system key from Azure instance metadata: " + e.getMessage());
            }
        }
        return systemKey;
    }
}
