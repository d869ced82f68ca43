package com.zalsabex.sdk.networking.model;

/**
 * A request to the SDK server, turned into its parameters by the subclass's toParams.
 */
public class BaseReq {
}
