package com.zalribex.jcr.rmi.server;

import com.zalribex.jcr.rmi.server.security.ZalribexServerAccessControlManager;

import java.rmi.RemoteException;

import javax.jcr.security.AccessControlManager;

import org.apache.jackrabbit.rmi.remote.security.RemoteAccessControlManager;
import org.apache.jackrabbit.rmi.server.RemoteAdapterFactory;
import org.apache.jackrabbit.rmi.server.ServerAdapterFactory;

public class ZalribexServerAdapterFactory extends ServerAdapterFactory implements
        RemoteAdapterFactory {
    @Override
    public RemoteAccessControlManager getRemoteAccessControlManager(
            AccessControlManager acm) throws RemoteException {
        // Must pair with the Zalribex client factory, or the client's extra policy calls just return
        // false.
        return new ZalribexServerAccessControlManager(acm, this);
    }

}
