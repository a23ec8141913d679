package org.prinevik.apps.license;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.prinevik.apps.app.service.AppUtil;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The real Spring context on a temporary wflow.home; each test class runs in a JVM of its own.
 */
abstract class LicenseTestSupport {

    @TempDir
    static Path home;
    static ClassPathXmlApplicationContext context;

    @BeforeAll
    static void startContext() {
        System.setProperty("wflow.home", home.toString());
        System.setProperty(LicenseManager.PROPERTY_SYSTEM_KEY_GENERATOR, "Default");
        context = new ClassPathXmlApplicationContext("applicationContext.xml");
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    /**
     * Chooses the generator anew, as a start with wflow.systemkey set to the name does.
     */
    static SystemKeyGenerator useGenerator(String name) throws Exception {
        System.setProperty(LicenseManager.PROPERTY_SYSTEM_KEY_GENERATOR, name);
        Field field = LicenseManager.class.getDeclaredField("systemKeyGenerator");
        field.setAccessible(true);
        field.set(null, null);
        AppUtil.getCache("org.prinevik.cache.SETUP_CACHE").clear();
        return LicenseManager.getSystemKeyGenerator();
    }

    /**
     * Binds to this thread a request for the host, from a user in the role.
     */
    static void bindRequest(String serverName, String role) {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(LicenseTestSupport.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getServerName" -> serverName;
                    case "isUserInRole" -> args[0].equals(role);
                    default -> null;
                });
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }
}
