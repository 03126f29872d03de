/*
 * Checked exception signalling that a gRPC client could not be set up.
 */
package org.wso2.am.choreo.extensions.token.handler.utils;

public class GrpcClientException extends Exception {
    public GrpcClientException(String message) {
        super(message);
    }
}
