package com.ca.client.updater;

import com.ca.CommandLine;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** A running client. The first instance of an installation serves it over RMI to later starts. */
public interface Instance extends Remote {

    /** Starts with the given program arguments; on a running first instance it reshows the launcher with them. */
    void start(String[] args) throws RemoteException;

    void setState(ClientState state) throws RemoteException;

    ClientState getState() throws RemoteException;

    CommandLine getArgs() throws RemoteException;

    /** Unlocks the installation and ends the process. */
    void stop() throws RemoteException;
}
