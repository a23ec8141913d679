/*
 * Kubernetes key generator, chosen when the KUBERNETES_SERVICE_HOST variable exists.
 * generateDeploymentSystemKey looks up this pod, follows its first owner to the ReplicaSet, then
 * that ReplicaSet's first owner, and returns that owner's UID. Pods under one Deployment therefore
 * share a key that survives pod restarts.
 */
package org.prinevik.apps.license;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.util.ClientBuilder;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.prinevik.commons.util.LogUtil;

public class KubernetesSystemKeyGenerator extends ContainerSystemKeyGenerator {

    @Override
    public String getSystemKeyPrefix() {
        return LicenseInfo.getInstance().getLicensePrefix() + "-K8S-";
    }

    @Override
    public boolean isEnvironmentCompatible() {
        boolean isEnvCompatible = System.getenv("KUBERNETES_SERVICE_HOST") != null;
        return isEnvCompatible;
    }

    @Override
    public String generateDeploymentSystemKey() {
        String clusterSystemKey = null;
        if (System.getenv("KUBERNETES_SERVICE_HOST") == null) {
            return null;
        }
        try {
            // ClientBuilder.cluster() uses the in-cluster service account credentials; setting it
            // as the process-wide default is what the two no-argument API objects below pick up.
            ApiClient client = ClientBuilder.cluster().build();
            Configuration.setDefaultApiClient(client);
            CoreV1Api api = new CoreV1Api();
            AppsV1Api appsV1Api = new AppsV1Api();

            // The pod is read by this name, so the lookup finds it only when getNodeHostName
            // returns the pod name.
            String hostName= getNodeHostName();

            String namespaceFilePath = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";
            File namespaceFile = new File(namespaceFilePath);
            String namespace = FileUtils.readFileToString(namespaceFile, "UTF-8");
            // The third argument is the pretty-print flag.
            V1Pod item = api.readNamespacedPod(hostName, namespace, "false");

            if (item != null){
                List<V1OwnerReference> ownerReferences = item.getMetadata().getOwnerReferences();

                if(ownerReferences != null && !ownerReferences.isEmpty()){
                    // Only the first owner reference is followed; for a Deployment-managed pod
                    // that is its ReplicaSet.
                    V1OwnerReference ownerReference = ownerReferences.iterator().next();
                    String replicaSetName = ownerReference.getName();
                    V1ReplicaSet replicaSet = appsV1Api.readNamespacedReplicaSet(replicaSetName, namespace, "false");
                    if(replicaSet != null){
                        List<V1OwnerReference> rcOwnerReferences = replicaSet.getMetadata().getOwnerReferences();

                        if(rcOwnerReferences != null && !rcOwnerReferences.isEmpty()){
                            V1OwnerReference rcOwnerReference = rcOwnerReferences.iterator().next();
                            // The UID of the ReplicaSet's owner, normally the Deployment, stays
                            // the same across rollouts that replace ReplicaSets.
                            String deploymentUid = rcOwnerReference.getUid();
                            clusterSystemKey = deploymentUid;
                        }
                    }
                }
            }
        }catch(Exception e){
            // A missing namespace file, denied access or API error is logged and null is returned.
            LogUtil.warn(getClass().getName(), "Unable to retrieve Deployment UID: " + e.toString());
        }
        return clusterSystemKey;
    }

}
