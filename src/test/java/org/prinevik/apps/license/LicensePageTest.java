/*
 * Renders the license page and setup text of the CloudFoundry and Custom generators. It checks
 * what each shows depending on the request bound to the thread, the user's role and the current
 * host profile. bindRequest supplies the request, and the AfterEach reset keeps one test's request
 * and profile from leaking into the next.
 */
package org.prinevik.apps.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.prinevik.commons.util.HostManager;
import org.springframework.web.context.request.RequestContextHolder;

class LicensePageTest extends LicenseTestSupport {

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
        HostManager.resetProfile();
    }

    @Test
    void clusterPageShowsItsKeyAndItsNodesToAdminsOfTheClusterProfile() throws Exception {
        System.setProperty("wflow.name", "node1");
        ContainerSystemKeyGenerator generator = (ContainerSystemKeyGenerator) useGenerator("CloudFoundry");
        // Registering writes this node into the servers file, so the page counts one licensed
        // node; stripping the node:: prefix gives the name the page lists.
        generator.registerNode();
        String node = generator.getNodeId().replace("node::", "");

        String page = generator.getCustomLicensePage(new HashMap<>());
        assertTrue(page.contains("System Key: " + LicenseManager.getSystemKey()), page);
        assertTrue(page.contains("Licensed Nodes: 1"), page);
        // With no request bound, only the node count shows and the node names stay hidden.
        assertFalse(page.contains(node), page);

        bindRequest("localhost", "ROLE_ADMIN");
        assertTrue(generator.getCustomLicensePage(new HashMap<>()).contains("<li>" + node + "</li>"));

        // Switching to another profile hides the node list even from an admin on localhost.
        HostManager.setCurrentProfile("other");
        assertFalse(generator.getCustomLicensePage(new HashMap<>()).contains(node));
    }

    @Test
    void setupInfoOfAnUnlicensedNode() throws Exception {
        System.setProperty("wflow.name", "node1");
        ContainerSystemKeyGenerator generator = (ContainerSystemKeyGenerator) useGenerator("CloudFoundry");
        // This node is never registered here, so it is reported as beyond the licensed number; the
        // message is appended after any other setup info.
        String exceeded = " <br>This node is not licensed: the licensed number of nodes is reached.";
        assertEquals(exceeded, generator.getSetupInfo(LicenseManager.getLicense()));

        License license = new License();
        license.setType(LicenseManager.CLUSTER_APP_LICENSE_TYPE);
        // With info 3::10 the text reads Nodes: 3 and Apps: 10, so the part before :: is the node
        // count and the part after it the app count.
        license.setInfo("3::10");
        bindRequest("localhost", "ROLE_ADMIN");
        assertEquals(" <br>Apps: 10 <br>Nodes: 3 <br>Host: node1" + exceeded, generator.getSetupInfo(license));
    }

    @Test
    void customPageHasTheSystemKeyField() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("systemKey", "abc");
        String page = useGenerator("Custom").getCustomLicensePage(params);
        assertTrue(page.contains("<input type=\"text\" id=\"systemKey\" name=\"systemKey\" value=\"abc\">"), page);
    }
}
