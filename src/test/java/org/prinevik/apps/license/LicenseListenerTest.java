/*
 * Checks that LicenseListener starts the periodic cluster check when the web context starts. It
 * also checks that, on shutdown, the listener cancels the check and removes this node's line from
 * the servers file under the temporary wflow.home.
 */
package org.prinevik.apps.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.prinevik.commons.util.ServerUtil;

class LicenseListenerTest extends LicenseTestSupport {

    @Test
    void startsTheClusterCheckAndStopsItWithTheContext() throws Exception {
        // The node is named node1, so its line is the one the listener must drop from the servers
        // file at the end.
        System.setProperty("wflow.name", "node1");
        ContainerSystemKeyGenerator generator = (ContainerSystemKeyGenerator) useGenerator("CloudFoundry");
        LicenseListener listener = new LicenseListener();

        listener.contextInitialized(null);
        // Polls for up to ten seconds (100 tries of 100 ms) because the first check does not
        // finish before contextInitialized returns.
        for (int i = 0; i < 100 && !generator.isServerUpdated; i++) {
            Thread.sleep(100);
        }
        assertEquals(true, generator.isServerUpdated, "the first cluster check ran");

        Path servers = home.resolve(ServerUtil.SERVERS_FILE);
        Files.write(servers, List.of("key1::node1", "key2::node2"));
        listener.contextDestroyed(null);

        assertNull(ContainerSystemKeyGenerator.scheduledFuture);
        assertEquals(List.of("key2::node2"), Files.readAllLines(servers));
    }
}
