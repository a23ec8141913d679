/*
 * Keeps the servers file in step with cluster membership. updateServersFile rewrites the whole
 * file. deleteNode filters lines out by server name and rewrites only when something was removed.
 * unregisterServer removes this server's own line. Both writing methods are synchronized on the
 * class, so within one JVM a read-filter-write never interleaves with another write.
 */
package org.prinevik.commons.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This server's name, and the servers file under wflow.home: one cluster node a line, each ending
 * with "::<server name>".
 */
public class ServerUtil {

    public static final String SERVERS_FILE = "app_servers.txt";

    /**
     * The system property wflow.name, else the host name.
     */
    public static String getServerName() {
        String name = System.getProperty("wflow.name");
        if (name == null) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {}
        }
        // Stays null when wflow.name is unset and the host lookup fails, because the
        // UnknownHostException is swallowed.
        return name;
    }

    public static synchronized void updateServersFile(Collection<String> nodes) {
        try {
            // Writes one node per line in UTF-8, creating the file or replacing its contents. A
            // failed write is only logged.
            Files.write(getServersFile().toPath(), nodes, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LogUtil.error(ServerUtil.class.getName(), ex, "Error writing " + SERVERS_FILE);
        }
    }

    /**
     * Removes the lines of the named servers.
     */
    public static synchronized void deleteNode(String[] names) {
        File file = getServersFile();
        // No file means no node is registered, so there is nothing to remove.
        if (!file.exists()) {
            return;
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            // A line is dropped when it ends with "::" plus any given name. For example,
            // "key::node2" is removed for the name "node2" but not for "node".
            List<String> kept = lines.stream()
                    .filter(line -> Arrays.stream(names).noneMatch(name -> line.endsWith("::" + name)))
                    .collect(Collectors.toList());
            // The file is left untouched unless a line was removed. The nested updateServersFile
            // takes the same class lock this thread already holds, so it does not block.
            if (kept.size() != lines.size()) {
                updateServersFile(kept);
            }
        } catch (IOException ex) {
            LogUtil.error(ServerUtil.class.getName(), ex, "Error reading " + SERVERS_FILE);
        }
    }

    public static void unregisterServer() {
        // Matches this server by the same name getServerName reports.
        deleteNode(new String[]{getServerName()});
    }

    protected static File getServersFile() {
        // Resolved against wflow.home on every call, so a change to that property affects the next
        // read or write.
        return new File(SetupManager.getBaseDirectory(), SERVERS_FILE);
    }
}
