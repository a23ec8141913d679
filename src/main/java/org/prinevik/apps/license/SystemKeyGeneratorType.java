/*
 * Maps each generator name to one shared instance created when the enum is loaded. LicenseManager
 * matches the system property against these names, and otherwise probes them in declaration order.
 */
package org.prinevik.apps.license;

enum SystemKeyGeneratorType {
    Kubernetes(new KubernetesSystemKeyGenerator()),
    CloudFoundry(new CloudFoundrySystemKeyGenerator()),
    AWS(new AwsSystemKeyGenerator()),
    Azure(new AzureSystemKeyGenerator()),
    GCP(new GcpSystemKeyGenerator()),
    Domain(new DomainSystemKeyGenerator()),
    Custom(new CustomSystemKeyGenerator()),
    /**
     * Declared last, Default is probed last and is also the final fallback.
     */
    Default(new DefaultSystemKeyGenerator());

    private final SystemKeyGenerator keyGen;

    SystemKeyGeneratorType(SystemKeyGenerator sysKeyGen) {
        this.keyGen = sysKeyGen;
    }

    public SystemKeyGenerator getSystemKeyGenerator() {
        return this.keyGen;
    }
}
