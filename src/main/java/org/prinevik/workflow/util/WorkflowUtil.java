package org.prinevik.workflow.util;

import jakarta.servlet.http.HttpServletRequest;

import org.prinevik.apps.app.service.AppUtil;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The Spring context, and the request of this thread.
 */
public class WorkflowUtil {

    /**
     * The same context as AppUtil's.
     */
    public static ApplicationContext getApplicationContext() {
        return AppUtil.getApplicationContext();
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
