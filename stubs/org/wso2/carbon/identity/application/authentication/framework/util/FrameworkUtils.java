package org.wso2.carbon.identity.application.authentication.framework.util;

/**
 * Stand-in for the host's framework helpers: the separator that joins the values of a multi-valued claim.
 */
public class FrameworkUtils {

    public static String getMultiAttributeSeparator() {
        return ",";
    }
}
