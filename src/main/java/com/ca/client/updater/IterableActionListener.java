package com.ca.client.updater;

import java.rmi.RemoteException;

/** Progress of an action over several items, such as the files of an update. */
public interface IterableActionListener {

    /** Another count units (bytes) of the current item are done. */
    void item(int count) throws RemoteException;

    void success(String name) throws RemoteException;

    void fail(Exception e) throws RemoteException;
}
