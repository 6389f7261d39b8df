/*
 * Runs as its own process: main loads the OpenCV natives, starts an RMI registry on port 1099 and
 * binds the exported server. A client first asks hasCache which frames are still held, then calls
 * process and sends bytes only for the others. process rebuilds Mats from those bytes or from the
 * cache, hands them to the local OpenCL processor and returns the raw result bytes. The other
 * methods pass straight through to that processor. hasCache and process synchronize on the server
 * because both use the cache.
 */
package org.op.ocl.remote;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.ocl.lwjgl.DenoiseFrameByteArr;
import org.op.ocl.lwjgl.DenoiseFrameMat;
import org.op.ocl.lwjgl.ILwjglClProcessor;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvLib;
import org.op.tools.observers.Delegs;
import org.opencv.core.Mat;

/**
 * Serves the local OpenCL processor over RMI as "lqdOclRemote" in a registry on the default port.
 */
public class OclProcRemoteServer implements OclProcRemoteStub {

    // Held here so the exported object and the registry stay reachable.
    private static OclProcRemoteServer server;
    private static Registry registry;

    private final ILwjglClProcessor processor = LwjglClProcessor.getInstance(true);
    // Frames of the last process call by file name and frame id, for the next call to reuse.
    private HashMap<String, byte[]> cache = new HashMap<String, byte[]>();

    public static void main(String[] args) throws Exception {
        CvLib.loadLibrary();
        server = new OclProcRemoteServer();
        registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
        // Port 0 lets RMI pick any free port for the exported object itself.
        registry.bind("lqdOclRemote", UnicastRemoteObject.exportObject(server, 0));
    }

    private static String key(DenoiseFrameByteArr frame) {
        return frame.fileName + "|" + frame.frameId;
    }

    @Override
    public synchronized boolean[] hasCache(DenoiseFrameByteArr[] frames, int matByteSize) {
        boolean[] result = new boolean[frames.length];
        for (int i = 0; i < frames.length; i++) {
            byte[] bytes = cache.get(key(frames[i]));
            // The length check rejects bytes cached for a different frame size; a 320x240 CV_8UC3
            // frame needs 230,400 bytes.
            result[i] = null != bytes && bytes.length == matByteSize;
        }
        return result;
    }

    @Override
    public synchronized byte[] process(DenoiseFrameByteArr[] frames, int width, int height, int cvType,
            Object[] extraArgs, String kernel, String kernelName, String deviceName) throws RemoteException {
        HashMap<String, byte[]> kept = new HashMap<String, byte[]>();
        DenoiseFrameMat[] mats = new DenoiseFrameMat[frames.length];
        for (int i = 0; i < frames.length; i++) {
            byte[] bytes = null != frames[i].bytes ? frames[i].bytes : cache.get(key(frames[i]));
            // Only the frames of this call enter kept, so afterwards the cache holds exactly them
            // and older frames are dropped.
            kept.put(key(frames[i]), bytes);
            Mat mat = new Mat(height, width, cvType);
            mat.put(0, 0, bytes);
            mats[i] = new DenoiseFrameMat(mat, frames[i].fileName, frames[i].frameId);
        }
        // The cache is swapped before processing, so it already reflects this call even when
        // processing throws.
        cache = kept;
        Mat out = processor.process(mats, extraArgs, kernel, kernelName, deviceName);
        // The array is sized from the output Mat; a 320x240 CV_8UC3 result gives 76,800 pixels
        // times 3 bytes.
        byte[] result = new byte[(int) (out.total() * out.elemSize())];
        out.get(0, 0, result);
        return result;
    }

    @Override
    public boolean isOclCapable(String deviceName) throws RemoteException {
        return processor.isOclCapable(deviceName);
    }

    @Override
    public boolean isUserDisabled() throws RemoteException {
        return processor.isUserDisabled();
    }

    @Override
    public void setUserDisabled(boolean userDisabled) throws RemoteException {
        processor.setUserDisabled(userDisabled);
    }

    @Override
    public ArrayList<Delegs.VoidObserver> getObserversOpenClUserDisabled() throws RemoteException {
        return processor.getObserversOpenClUserDisabled();
    }

    @Override
    public List<String> getDeviceNames() throws RemoteException {
        return processor.getDeviceNames();
    }
}
