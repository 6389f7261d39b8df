package org.op.ocl.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.op.ocl.lwjgl.DenoiseFrameByteArr;
import org.op.tools.observers.Delegs;

/**
 * The OpenCL processor as served over RMI by OclProcRemoteServer.
 */
public interface OclProcRemoteStub extends Remote {

    boolean isOclCapable(String deviceName) throws RemoteException;

    boolean isUserDisabled() throws RemoteException;

    void setUserDisabled(boolean userDisabled) throws RemoteException;

    ArrayList<Delegs.VoidObserver> getObserversOpenClUserDisabled() throws RemoteException;

    List<String> getDeviceNames() throws RemoteException;

    /**
     * For each frame, whether the server holds its bytes (of that size) under its file name and id.
     */
    boolean[] hasCache(DenoiseFrameByteArr[] frames, int matByteSize) throws RemoteException;

    /**
     * Frames without bytes are taken from the cache. Returns the result as BGR bytes.
     */
    byte[] process(DenoiseFrameByteArr[] frames, int width, int height, int cvType, Object[] extraArgs,
            String kernel, String kernelName, String deviceName) throws RemoteException;
}
