package org.prinevik.workflow.util;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Holds the Spring context, handed over when the context creates this bean, and the request of
 * this thread.
 */
public class WorkflowUtil implements ApplicationContextAware {

    private static ApplicationContext appContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        appContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return appContext;
    }

    /**
     * The request bound to this thread, else null.
     */
    public static HttpServletRequest getHttpServletRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return (attributes instanceof ServletRequestAttributes) ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }

    public static boolean isCurrentUserInRole(String role) {
        HttpServletRequest request = getHttpServletRequest();
        return request != null && request.isUserInRole(role);
    }
}
