/*
 * Ties the key generator's lifecycle to the web application. On startup a separate thread waits
 * for the setup data source bean and then calls init on LicenseManager's generator; on shutdown
 * the generator's shutdown runs on the container's thread.
 */
package org.prinevik.apps.license;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import javax.sql.DataSource;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;

@WebListener
public class LicenseListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // Run in a separate thread
        Thread initThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    waitForDataSource();
                    LicenseManager.getSystemKeyGenerator().init();
                } catch (Exception ex) {
                    LogUtil.error(getClass().getName(), ex, "Error initializing system key generator");
                }
            }
        });
        // Non-daemon, so the JVM does not exit before init has run.
        initThread.setDaemon(false);
        initThread.start();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        LicenseManager.getSystemKeyGenerator().shutdown();
    }

    /**
     * Retries every 500 ms with no limit until the bean lookup returns a DataSource; each retry is
     * a recursive call adding a stack frame, and an interrupt ends the wait, so run logs it and
     * skips init.
     */
    protected void waitForDataSource() throws InterruptedException {
        // wait until datasource ready
        try {
            DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
            if (ds == null) {
                Thread.sleep(500);
                waitForDataSource();
            }
        } catch (Exception ex) {
            Thread.sleep(500);
            waitForDataSource();
        }
    }
}
