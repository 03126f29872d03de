package org.wso2.carbon.utils.multitenancy;

/**
 * Stand-in for the host's tenancy constants: the id of the super tenant.
 */
public class MultitenantConstants {

    public static final int SUPER_TENANT_ID = -1234;
}
