/*
 * Derives a Cloud Foundry key: the environment counts as compatible when VCAP_APPLICATION is set,
 * and the deployment key is the application ID read through CfEnv. ContainerSystemKeyGenerator
 * then hashes that ID behind the "-CF-" prefix.
 */
package org.prinevik.apps.license;

import io.pivotal.cfenv.core.CfEnv;

public class CloudFoundrySystemKeyGenerator extends ContainerSystemKeyGenerator {
    
    @Override
    public String getSystemKeyPrefix() {
        return LicenseInfo.getInstance().getLicensePrefix() + "-CF-";
    }
    
    @Override
    public boolean isEnvironmentCompatible() {
        boolean isEnvCompatible = (System.getenv("VCAP_APPLICATION") != null);
        return isEnvCompatible;
    }    
    
    @Override
    public String generateDeploymentSystemKey() {
        String clusterSystemKey = null;
        // Without VCAP_APPLICATION this returns null, and
        // ContainerSystemKeyGenerator.generateSystemKey then falls back to the default algorithm.
        if (System.getenv("VCAP_APPLICATION") != null) {
            //get cf environment
            CfEnv cfEnv = new CfEnv();
            clusterSystemKey = cfEnv.getApp().getApplicationId();
        }
        
        return clusterSystemKey;
    }
}
