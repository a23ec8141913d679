/*
 * Licenses nodes of a container or cluster deployment in which several nodes share one license
 * stored under a cluster profile. init starts a scheduled checker. Each run registers this node
 * with a timestamp, then walks every stored node entry, keeps up to the licensed node count of
 * active entries, writes hashed temporary licenses for them and deletes the rest. isNodeLicensed
 * checks this node's stored value against its own hash, and that result drives isSystemKeyValid
 * and the license page. Methods that touch the cluster's settings switch HostManager to the
 * cluster profile and reset it in a finally block.
 */
package org.prinevik.apps.license;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Form;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.ServerUtil;
import org.prinevik.commons.util.SetupDao;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.beans.BeansException;
import org.springframework.scheduling.TaskScheduler;

public abstract class ContainerSystemKeyGenerator extends DefaultSystemKeyGenerator {
    
    public static final String CLUSTER_PREFIX = "node::";
    /**
     * Gap of 30 seconds between the end of one cluster license check and the start of the next.
     */
    private final static long DELAY = 30 * 1000;
    /**
     * A node entry whose timestamp is more than 90 seconds old, three check intervals, counts as
     * inactive and is deleted.
     */
    private final static long EXPIRY = 90 * 1000;
    
    /**
     * Static, so it is shared by all instances; start and stop act on whichever checker was
     * scheduled last.
     */
    protected static ScheduledFuture scheduledFuture;
    /**
     * Static copy of the last status line, so a status is logged only when it changes between
     * runs.
     */
    protected static String lastLicenseStatusMessage = "";
    /**
     * Once true, the servers file is not rewritten by later checks on this instance.
     */
    protected boolean isServerUpdated = false;
    /**
     * Cache for generateDeploymentSystemKey; a null result is not cached, so the generation is
     * retried on the next call.
     */
    private String deploymentSystemKey;

    @Override
    public String getSystemKeyPrefix() {
        return LicenseInfo.getInstance().getLicensePrefix() + "-CLUSTER-";
    }

    @Override
    public String getSetupLicensePropertyName() {
        return getSetupLicensePropertyPrefix() + "License";
    }
    
    @Override
    public void init() {
        // The cluster profile is in effect only while init runs; checkClusterLicense sets it again
        // on each scheduled run.
        try {
            String clusterLicenseProfile = getClusterLicenseProfile();
            HostManager.setCurrentProfile(clusterLicenseProfile);
            LogUtil.info(LicenseManager.class.getName(), "Initializing license system key generator " + getClass().getName());
            
            //keep checking node license 
            startClusterLicenseChecker();
        } finally {
            HostManager.resetProfile();
        }
    }
    
    @Override
    public void shutdown() {
        // Removes this server's registration and its node entry from the cluster, then cancels the
        // checker, so no later run re-registers the node.
        try {
            String clusterLicenseProfile = getClusterLicenseProfile();
            HostManager.setCurrentProfile(clusterLicenseProfile);
            ServerUtil.unregisterServer();
            ServerUtil.deleteNode(new String[]{ServerUtil.getServerName()});
            LogUtil.info(LicenseManager.class.getName(), "Shutdown license system key generator " + getClass().getName());
            
            stopClusterLicenseChecker();
        } finally {
            HostManager.resetProfile();
        }
    }
    
    @Override
    public String generateSystemKey(String profile) {
        // Example: deployment key K with virtual hosting on and current profile "p1" gives prefix
        // + md5("K-p1"). Without virtual hosting the result is prefix + md5("K").
        String systemKey = null;
        
        try {
            systemKey = internalGenerateDeploymentSystemKey();
        } catch (Exception e) {
            // An exception here only leaves systemKey null, which triggers the default algorithm
            // below.
            LogUtil.warn(getClass().getName(), "Error generating system key: "+ e.getMessage());
        }
        
        if (systemKey == null) {
            // try generate system key using default algorithm
            systemKey = super.generateSystemKey(profile);
        }
        
        //if virtual hosting, append with profile
        if (HostManager.isVirtualHostEnabled()) {
            String currentProfile = DynamicDataSourceManager.getCurrentProfile();
            systemKey = systemKey + "-" + currentProfile;
        }
        
        //hash the custom system key
        systemKey = getSystemKeyPrefix() + StringUtil.md5Base16(systemKey);
        
        return systemKey;
    }

    @Override
    public boolean isSystemKeyValid(String systemKey) {
        // On the cluster profile only the node's license state counts; on any other profile the
        // given key must also equal the current system key.
        boolean isNodeLicensed = isNodeLicensed();
        
        if (isClusterLicenseProfile()) {
            return isNodeLicensed;
        } else {
            String currentSystemKey = LicenseManager.getSystemKey();
            return (isNodeLicensed && currentSystemKey.equals(systemKey));
        }
    }
    
    @Override
    public String getSetupInfo(License license) {
        String setupInfo = "";

        boolean isAdmin = WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN");
        if (isAdmin && isClusterLicenseProfile()) {
            // For a CLUSTER license the info holds the node count, and with APP it reads
            // "nodes::apps". For example, "3::10" shows 3 nodes and 10 apps.
            boolean nodeLimit = license.isLicenseType("CLUSTER");
            if (nodeLimit) {
                String info = license.getInfo();

                if (license.isLicenseType("APP")) {
                    String[] limits = info.split("::");
                    info = limits[0];
                    setupInfo += " <br>" + ResourceBundleUtil.getMessage("enterprise.console.label.license.apps") + ": " + limits[1];
                }

                setupInfo += " <br>" + ResourceBundleUtil.getMessage("enterprise.console.label.license.nodes") + ": " + info;
            }

            setupInfo += " <br>" + ResourceBundleUtil.getMessage("enterprise.console.label.license.host") + ": " + getNodeHostName();
        }

        if (!isNodeLicensed()) {
            setupInfo += " <br>" + ResourceBundleUtil.getMessage("enterprise.console.label.license.nodeExceeded");
        }

        return setupInfo;
    }
    
    @Override
    public String getCustomLicensePage(Map map) {
        String systemKey = LicenseManager.getSystemKey();
        map.put("systemKey", systemKey);

        boolean isAdmin = WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN");
        // showNodes is put into the map only when true, so the template sees the key as absent
        // otherwise.
        boolean showNodes = (isAdmin && isClusterLicenseProfile()) ? true : false;

        if (showNodes) {
            map.put("showNodes", showNodes);
        }
                
        map.put("status", getNodesStatus());
        
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        String content = pluginManager.getPluginFreeMarkerTemplate(map, Form.class.getName(), "/templates/licenseCluster.ftl", "message/app/console");
        
        return content;
    }
    
    private String internalGenerateDeploymentSystemKey() {
        // The deployment key is generated once per instance and then reused for every profile.
        if (deploymentSystemKey == null) {
            deploymentSystemKey = generateDeploymentSystemKey();
        }
        return deploymentSystemKey;
    }
    
    /**
     * The default deployment key is the default algorithm's key for the cluster profile;
     * subclasses such as the Cloud Foundry generator replace it.
     */
    public String generateDeploymentSystemKey() {
        //generate cluster system key
        String clusterLicenseProfile = getClusterLicenseProfile();
        String clusterSystemKey = super.generateSystemKey(clusterLicenseProfile);
        
        return clusterSystemKey;
    }
    
    /**
     * The cluster profile is the "currentProfile" entry of the profile properties, which can
     * differ from DynamicDataSourceManager.getCurrentProfile(), the profile in effect now.
     */
    public String getClusterLicenseProfile() {
        String clusterLicenseProfile = DynamicDataSourceManager.getProfileProperties().getProperty("currentProfile");
        return clusterLicenseProfile;
    }

    public boolean isClusterLicenseProfile() {
        String clusterLicenseProfile = getClusterLicenseProfile();
        String currentProfile = DynamicDataSourceManager.getCurrentProfile();

        return currentProfile.equals(clusterLicenseProfile);
    }
    
    /**
     * The node is licensed when its stored value starts with the hash of its node ID. The checker
     * stores "hash::time", and the prefix match ignores the time part. A bare timestamp written by
     * registerNode fails the match until a checker run replaces it.
     */
    public boolean isNodeLicensed() {
        boolean isNodeLicensed = false;
        
        //get the cluster license profile
        String clusterLicenseProfile = getClusterLicenseProfile();
        
        try {
            //get the node system key
            String nodeId = getNodeId();

            //generate temporary license
            String temporaryLicense = generateNodeTemporaryLicense(nodeId);
            String nodeLicense = null;

            //change to cluster profile
            HostManager.setCurrentProfile(clusterLicenseProfile);

            SetupDao setupDao = (SetupDao) AppUtil.getApplicationContext().getBean("setupDao");
            // Looks up the exact node ID, and only the first match is used.
            Collection<Setting> nodes = setupDao.find("WHERE property=?", new Object[]{nodeId}, "property", Boolean.FALSE, null, null);
            if (!nodes.isEmpty()) {
                nodeLicense = nodes.iterator().next().getValue();
            }

            if (nodeLicense != null) {
                if (nodeLicense.startsWith(temporaryLicense)) {
                    isNodeLicensed = true;
                }
            }
        } finally {
            HostManager.resetProfile();
        }
        
        return isNodeLicensed;
    }
    
    /**
     * Return cluster/setup property name for storing license for each cluster node
     */
    public String getNodeId() {
        //get the cluster license profile
        String clusterLicenseProfile = getClusterLicenseProfile();
        
        //get the node system key
        String nodeSystemKey = super.generateSystemKey(clusterLicenseProfile);
        String nodeId = getSetupLicensePropertyPrefix() + "node::" + nodeSystemKey + "::" + getNodeHostName();
        
        return nodeId;
    }
    
    public String getNodeHostName() {
        // The wflow.name system property overrides the machine host name; if the lookup fails and
        // the property is unset, null is returned.
        String hostName = System.getProperty("wflow.name");

        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {}
        }

        return hostName;
    }
    //get node id and status
    public Map<String, Set<String>> getNodesStatus() {
        // The map holds one key, "licensed", whose entries are the stored node IDs with the setup
        // prefix and "node::" removed, for example "K::host1".
        Map<String, Set<String>> status = new LinkedHashMap<String, Set<String>>();
        status.put("licensed", new LinkedHashSet<String>());
        
        SetupDao setupDao = (SetupDao) AppUtil.getApplicationContext().getBean("setupDao");
        Collection<Setting> nodes = setupDao.find("WHERE property like '"+ getSetupLicensePropertyPrefix() + "node::%'", null, "property", Boolean.FALSE, null, null);
        for (Setting n : nodes) {
            String key = n.getProperty().replace(getSetupLicensePropertyPrefix() + "node::", "");
            status.get("licensed").add(key);
        }
        
        return status;
    }
    
    //return temporary license for single node
    public String generateNodeTemporaryLicense(String key) {
        String salt = "r@nd0ms@lt";
        return SecurityUtil.computeHash(key, salt);
    }
    
    /**
     * Overwrites this node's value with a bare timestamp. The missing "::" makes the next loop in
     * checkClusterLicense rewrite the entry with a fresh license while a slot is free.
     */
    public void registerNode() throws BeansException {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        long current = System.currentTimeMillis();
        String nodeId = getNodeId();
        setupManager.updateSetting(nodeId, Long.toString(current));
    }
    
    public void startClusterLicenseChecker() {
        // Cancelling first keeps at most one checker tracked in the static field.
        stopClusterLicenseChecker();
        
        TaskScheduler scheduler = (TaskScheduler) AppUtil.getApplicationContext().getBean("commonTaskScheduler");
        // Spring's fixed-delay scheduling runs the first check right away, then waits DELAY after
        // each run ends.
        scheduledFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                checkClusterLicense();
            }
        }, DELAY);
    }
    
    public void stopClusterLicenseChecker() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
    }
    
    /**
     * The license is valid for this cluster only when its signature equals the system key of the
     * current profile, which checkClusterLicense has set to the cluster profile.
     */
    public boolean isClusterLicenseSystemKeyValid(License license) {
        String licenseSystemKey = license.getSignature();
        String profile = DynamicDataSourceManager.getCurrentProfile();
        String systemKey = LicenseManager.getSystemKey(profile);
        boolean isValid = (systemKey != null && systemKey.equals(licenseSystemKey));
        
        return isValid;
    }
    
    public void checkClusterLicense() {
        try {
            //assign the cluster profile to check
            String clusterLicenseProfile = getClusterLicenseProfile();
            HostManager.setCurrentProfile(clusterLicenseProfile);

            //check license validity
            License license = LicenseManager.getLicense();
            // If the signature does not match, allowedNodes stays 0, so the loop below deletes
            // every node entry, this node included.
            int allowedNodes = 0;
            boolean licenseSystemKeyValid = isClusterLicenseSystemKeyValid(license);
            if (licenseSystemKeyValid) {
                if (license.isLicenseType("CLUSTER")) {

                    String limit = license.getInfo();
                    if (limit != null) {
                        if (license.isLicenseType("APP")) {
                            // For example, "3::10" gives "3".
                            limit = limit.substring(0, limit.indexOf("::"));
                        }
                        try {
                            // An unparsable count leaves 0, which is raised to 1 below.
                            allowedNodes = Integer.parseInt(limit);
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }

                if (allowedNodes == 0) { //if allowed nodes is not specified, then it is a single node enterprise license
                    allowedNodes = 1;
                }
            }

            //register node
            registerNode();

            //get saved nodes
            SetupDao setupDao = (SetupDao) AppUtil.getApplicationContext().getBean("setupDao");
            //update license for the allowed number of active nodes, others leave unlicensed
            Collection<Setting> nodes = setupDao.find("WHERE property like '"+ getSetupLicensePropertyPrefix() + "node::%'", null, "property", Boolean.FALSE, null, null);
            // Registration happens before the query, so this node's fresh timestamp is among the
            // entries read.
            String licenseStatusLog = "";
            // i counts the slots used, in the order the query returns the entries.
            int i = 0;
            for (Setting n : nodes) {
                String licenseStatus = n.getValue();
                boolean toUpdate = false;
                long timestamp = 0;
                try {
                    // A bare value "T" has no "::" and is marked for update, with T parsed as the
                    // time. A value "H::T" yields T. An unparsable value leaves timestamp 0, which
                    // makes the node inactive.
                    int index = licenseStatus.indexOf("::");
                    toUpdate = index < 0; // to update if existing record does not have timestamp
                    String timestampStr = (index > 0) ? licenseStatus.substring(index + 2) : licenseStatus;
                    timestamp = Long.valueOf(timestampStr);
                } catch (Exception ignored) {}

                // Example: a timestamp 95000 ms old exceeds EXPIRY (90000), so the entry is
                // deleted even if a slot is free.
                boolean inactive = (System.currentTimeMillis() - timestamp) > EXPIRY;

                // Entries already holding "hash::time" keep their value, so they age from the time
                // they were licensed; only a new bare timestamp from their own node renews them.
                if (i < allowedNodes && !inactive) {
                    if (toUpdate) {
                        //update record license
                        String nodeId = n.getProperty();
                        String temporaryLicense = generateNodeTemporaryLicense(nodeId);
                        // The stored "hash::now" is what isNodeLicensed matches by prefix.
                        temporaryLicense += "::" + System.currentTimeMillis();
                        n.setValue(temporaryLicense);

                        setupDao.saveOrUpdate(n);
                        licenseStatusLog += "Licensed " + n.getProperty() + "; ";
                        i++;
                    } else {
                        licenseStatusLog += "Licensed " + n.getProperty() + "; ";
                        i++;
                    }
                } else {
                    //delete record license
                    setupDao.delete(n);
                    licenseStatusLog += "Unlicensed " + n.getProperty() + "; ";

                    // remove from server
                    ServerUtil.deleteNode(new String[]{n.getProperty().substring(n.getProperty().lastIndexOf(":") + 1)});
                }
            }
            if (!lastLicenseStatusMessage.equals(licenseStatusLog)) {
                LogUtil.info(LicenseManager.class.getName(), licenseStatusLog);
                lastLicenseStatusMessage = licenseStatusLog;
            }

            //update servers file
            if (!isServerUpdated) {
                // The node list is read after this run's saves and deletes, so the servers file
                // lists the nodes just kept.
                Map<String, Set<String>> status = getNodesStatus();
                ServerUtil.updateServersFile(status.get("licensed"));
                isServerUpdated = true;
            }
        } finally {
            //remove cluster license profile
            HostManager.resetProfile();
        }
    }
}
