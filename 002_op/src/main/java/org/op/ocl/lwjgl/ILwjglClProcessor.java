/*
 * Declares what an OpenCL frame processor offers, whether it runs in this process or is reached
 * over RMI, so every method declares RemoteException: device discovery, a user-disable flag with
 * change observers, and kernel execution.
 */
package org.op.ocl.lwjgl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.observers.Delegs;
import org.opencv.core.Mat;

public interface ILwjglClProcessor {

    boolean isOclCapable(String deviceName) throws RemoteException;

    boolean isUserDisabled() throws RemoteException;

    void setUserDisabled(boolean userDisabled) throws RemoteException;

    ArrayList<Delegs.VoidObserver> getObserversOpenClUserDisabled() throws RemoteException;

    /**
     * Takes several same-sized frames plus extra kernel arguments and returns one image made by
     * the named kernel on the named device.
     */
    Mat process(DenoiseFrameMat[] frames, Object[] denoiseResources, String kernel, String kernelName, String deviceName) throws RemoteException;

    List<String> getDeviceNames() throws RemoteException;
}
