/*
 * Holds the connection state a product module needs. configure stores the bin session id, platform
 * index, gRPC blocking stub and config in protected fields for subclasses, and ensureBinSession
 * guards any call that needs them.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.SDKGrpc;

import java.util.Map;

// A product module of the CLI session; SdkCLI configures it with the bin session once connected.
public abstract class BaseModule {
    protected String binSessionId;
    protected int platformIndex;
    protected SDKGrpc.SDKBlockingStub service;
    protected Map<String, Object> config;

    public abstract String getModuleName();

    public void configure(String binSessionId, int platformIndex, SDKGrpc.SDKBlockingStub service, Map<String, Object> config) {
        this.binSessionId = binSessionId;
        this.platformIndex = platformIndex;
        this.service = service;
        this.config = config;
    }

    /**
     * Passes only after configure has set a non-null session id and stub; config and platformIndex
     * are not checked, so a null config still passes.
     */
    public void ensureBinSession() {
        if (binSessionId == null || service == null) {
            throw new IllegalStateException("invalid bin session for module " + getModuleName());
        }
    }
}
