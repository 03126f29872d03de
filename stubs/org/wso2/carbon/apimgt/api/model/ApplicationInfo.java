package org.wso2.carbon.apimgt.api.model;

/**
 * Stand-in for the host's application record: the organization the application belongs to.
 */
public class ApplicationInfo {

    private final String organizationId;

    public ApplicationInfo(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationId() {
        return organizationId;
    }
}
