package org.wso2.carbon.apimgt.impl;

import org.wso2.carbon.apimgt.api.APIAdmin;
import org.wso2.carbon.apimgt.api.APIManagementException;
import org.wso2.carbon.apimgt.api.model.ApplicationInfo;
import org.wso2.carbon.apimgt.impl.dao.ApiMgtDAO;

/**
 * Stand-in for the host's API management admin: answers from the in-memory ApiMgtDAO.
 */
public class APIAdminImpl implements APIAdmin {

    @Override
    public ApplicationInfo getLightweightApplicationByConsumerKey(String consumerKey) throws APIManagementException {
        return ApiMgtDAO.getInstance().getLightweightApplicationByConsumerKey(consumerKey);
    }

    @Override
    public boolean isIDPExistInOrg(String organizationId, String idpResourceId) throws APIManagementException {
        return ApiMgtDAO.getInstance().isIDPExistInOrg(organizationId, idpResourceId);
    }
}
