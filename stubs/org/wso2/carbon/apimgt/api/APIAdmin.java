package org.wso2.carbon.apimgt.api;

import org.wso2.carbon.apimgt.api.model.ApplicationInfo;

/**
 * Stand-in for the host's API management admin interface: applications by consumer key and the
 * identity providers of organizations.
 */
public interface APIAdmin {

    ApplicationInfo getLightweightApplicationByConsumerKey(String consumerKey) throws APIManagementException;

    boolean isIDPExistInOrg(String organizationId, String idpResourceId) throws APIManagementException;
}
