/*
 * Runs the AWS, Azure and GCP key generators against a metadata service launched as a separate
 * Java process on a free local port. The generators reach it through the VmSystemKeyGenerator
 * metadata host property. Each key is the prefix, the cloud's name and the instance id that the
 * service reports. When nothing answers, the generator reports an incompatible environment and
 * falls back to a 32-hex-digit key.
 */
package org.prinevik.apps.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The AWS, Azure and GCP keys against the instance metadata stand-in, started on this machine.
 */
class CloudKeyTest extends LicenseTestSupport {

    static Process metadataService;
    static String metadataHost;

    @BeforeAll
    static void startMetadataService() throws Exception {
        // The port is free at this moment and is handed to the service.
        int port = freePort();
        // Starts the single-file source program with this JDK's own java, passing the port and the
        // instance id it should report.
        metadataService = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/MetadataStub.java", Integer.toString(port), "i-0abc123").redirectErrorStream(true).start();
        // Blocks until the service prints its first line, so no test queries it before it is
        // listening.
        new BufferedReader(new InputStreamReader(metadataService.getInputStream())).readLine();
        metadataHost = "127.0.0.1:" + port;
    }

    @AfterAll
    static void stopMetadataService() {
        // Ends the service process so it does not outlive the test run.
        metadataService.destroy();
    }

    @Test
    void awsKeyThroughTheTokenFlow() throws Exception {
        // Each test sets the host itself, because the property is JVM-wide and the tests point it
        // at different places.
        System.setProperty(VmSystemKeyGenerator.PROPERTY_METADATA_HOST, metadataHost);
        useGenerator("aws");
        String key = LicenseManager.getSystemKey();

        assertEquals("PRINEVIK-AWS-i-0abc123", key);
        assertTrue(LicenseManager.isSystemKeyValid(key));
        assertFalse(LicenseManager.isSystemKeyValid("PRINEVIK-AWS-i-0other"));
        // Azure and GCP read the same instance id from the same service and differ only in their
        // prefix.
        assertEquals("PRINEVIK-AZURE-i-0abc123", new AzureSystemKeyGenerator().generateSystemKey("default"));
        assertEquals("PRINEVIK-GCP-i-0abc123", new GcpSystemKeyGenerator().generateSystemKey("default"));
    }

    @Test
    void autoDetectionFindsTheFirstAnsweringCloud() throws Exception {
        System.setProperty(VmSystemKeyGenerator.PROPERTY_METADATA_HOST, metadataHost);
        // An empty generator name triggers detection, and AWS is the first cloud to answer here.
        assertInstanceOf(AwsSystemKeyGenerator.class, useGenerator(""));
    }

    @Test
    void noMetadataServiceFallsBackToTheNetworkKey() throws Exception {
        // The port was just released and nothing listens on it, so the metadata request fails.
        System.setProperty(VmSystemKeyGenerator.PROPERTY_METADATA_HOST, "127.0.0.1:" + freePort());
        AwsSystemKeyGenerator generator = new AwsSystemKeyGenerator();

        assertFalse(generator.isEnvironmentCompatible());
        // The fallback is the AWS prefix plus 32 lowercase hex digits, the length of an MD5 hex
        // digest.
        assertTrue(generator.generateSystemKey("default").matches("PRINEVIK-AWS-[0-9a-f]{32}"));
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket closes on return, which frees the port
        // for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
