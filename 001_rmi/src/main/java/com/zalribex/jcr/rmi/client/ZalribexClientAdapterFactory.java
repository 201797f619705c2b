package com.zalribex.jcr.rmi.client;

import com.zalribex.jcr.rmi.client.security.ZalribexClientAccessControlManager;

import javax.jcr.security.AccessControlManager;

import org.apache.jackrabbit.rmi.client.ClientAdapterFactory;
import org.apache.jackrabbit.rmi.remote.security.RemoteAccessControlManager;

public class ZalribexClientAdapterFactory extends ClientAdapterFactory {
    @Override
    public AccessControlManager getAccessControlManager(
            RemoteAccessControlManager remote) {
        // Returns the Zalribex wrapper, so clients can reach the extra principal-based policy calls.
        return new ZalribexClientAccessControlManager(remote, this);
    }

}
