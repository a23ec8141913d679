/*
 * Reads the EC2 instance ID from the AWS instance metadata service so that it can serve as the
 * system key. getMetaDataInstanceId first asks for an IMDSv2 session token with a PUT. It then
 * fetches the instance identity document with a GET, sending the token only if one was obtained,
 * and takes the "instanceId" field from the JSON. Any failure yields null, with a warning logged
 * only when logWarning is set. The HTTP client and the metadata host are inherited helpers, and
 * the standard link-local address is passed in as the default host.
 */
package org.prinevik.apps.license;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

public class AwsSystemKeyGenerator extends VmSystemKeyGenerator {

    @Override
    public String getSystemKeyPrefix() {
        return LicenseInfo.getInstance().getLicensePrefix() + "-AWS-";
    }

    @Override
    protected String getMetaDataInstanceId(boolean logWarning) {
        String systemKey = null;
        try {
            // One client with the argument 1 is reused for both the token request and the document
            // request.
            HttpClient httpClient = getHttpClient(1);

            // To support EC2 metadata Instance Metadata Service Version 2 (IMDSv2), first get a session token
            String token = null;
            try {
                String instanceTokenUrl = "http://" + getMetaDataHost("169.254.169.254") + "/latest/api/token";
                HttpRequestBase tokenRequest = new HttpPut(instanceTokenUrl);
                // Asks for a token lifetime of 21600 seconds, which is six hours.
                tokenRequest.addHeader("X-aws-ec2-metadata-token-ttl-seconds", "21600");
                HttpResponse tokenResponse = httpClient.execute(tokenRequest);
                // A non-200 answer leaves token null, so the document request below goes out
                // without a token header, as IMDSv1 accepts.
                if (tokenResponse.getStatusLine().getStatusCode() == 200) { //check http status is a success
                    token = EntityUtils.toString(tokenResponse.getEntity(), "UTF-8");

                }
            } catch (Exception ex) { //may be a case using IMDSv1
                // A failed token request is not fatal; control still reaches the document request,
                // and only a warning is logged.
                if (logWarning) {
                    LogUtil.warn(LicenseManager.class.getName(), "Error retrieving token for IMDSv2 : " + ex.getMessage());
                }
            }

            // Retrieve Instance ID from metadata
            String instanceMetaDataUrl = "http://" + getMetaDataHost("169.254.169.254") + "/latest/dynamic/instance-identity/document";
            HttpRequestBase request = new HttpGet(instanceMetaDataUrl);

            // The token header is added only when IMDSv2 answered, so the same code path serves
            // both metadata versions.
            if (token != null) {
                request.addHeader("X-aws-ec2-metadata-token", token);
            }

            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) { //check http status is a success
                String jsonResponse = EntityUtils.toString(response.getEntity(), "UTF-8");

                JSONObject instanceObject = new JSONObject(jsonResponse);
                // getString throws when "instanceId" is absent, and the outer catch then turns
                // that into a null result.
                String instanceId = instanceObject.getString("instanceId");
                // Any value containing a space is taken as error text rather than an ID, so
                // systemKey stays null.
                if (!instanceId.contains(" ")) { // make sure it is not an error message
                    systemKey = instanceId;
                }
            }
        } catch (Exception e) {
            if (logWarning) {
                LogUtil.warn(LicenseManager.class.getName(), "Error retrieving system key from AWS instance metadata: " + e.getMessage());
            }
        }
        return systemKey;
    }
}
