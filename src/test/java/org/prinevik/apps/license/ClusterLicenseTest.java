/*
 * Drives a CloudFoundry container generator through node registration and a cluster licence check.
 * It expects every node, this one included, to end up unlicensed. The other node's line must also
 * be gone from the servers file.
 */
package org.prinevik.apps.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.prinevik.commons.util.ServerUtil;
import org.prinevik.commons.util.SetupManager;

class ClusterLicenseTest extends LicenseTestSupport {

    @Test
    void checkDeletesUnlicensedAndInactiveNodes() throws Exception {
        System.setProperty("wflow.name", "node1");
        ContainerSystemKeyGenerator generator = (ContainerSystemKeyGenerator) useGenerator("CloudFoundry");
        SetupManager setupManager = (SetupManager) context.getBean("setupManager");
        // Seeds a second node stored under node::<key>::<name>, with a last-seen time 100 seconds
        // old.
        setupManager.updateSetting("node::old-key::node2", Long.toString(System.currentTimeMillis() - 100_000));
        generator.registerNode();
        Path servers = home.resolve(ServerUtil.SERVERS_FILE);
        // The servers file lists only node2, so its removal can be checked after the licence
        // check.
        Files.write(servers, List.of("old-key::node2"));

        Set<String> nodes = generator.getNodesStatus().get("licensed");
        // Before the check, node2 and this node both count as licensed, keyed without the node::
        // prefix.
        assertEquals(Set.of("old-key::node2", generator.getNodeId().replace("node::", "")), nodes);
        assertTrue(generator.getNodeId().startsWith("node::PRINEVIK-CF-"));

        generator.checkClusterLicense();

        // After the check no node is licensed, this one included, and the servers file is empty.
        assertTrue(generator.getNodesStatus().get("licensed").isEmpty());
        assertFalse(generator.isNodeLicensed());
        assertTrue(Files.readAllLines(servers).isEmpty());
    }
}
