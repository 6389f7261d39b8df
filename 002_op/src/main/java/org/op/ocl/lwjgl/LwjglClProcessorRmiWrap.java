/*
 * Forwards each processor call to a remote stub, logging any failure before rethrowing it to the
 * caller. process reduces transfer with two round trips: it first sends only file names and frame
 * ids so the remote side can report which frames it already holds. It then sends pixel bytes only
 * for the remaining frames, and rebuilds the returned bytes as a three-channel 8-bit Mat.
 */
package org.op.ocl.lwjgl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.op.ocl.remote.OclProcRemoteStub;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class LwjglClProcessorRmiWrap implements ILwjglClProcessor {

    private OclProcRemoteStub stub = null;

    public LwjglClProcessorRmiWrap(OclProcRemoteStub oclProcRemoteStub) {
        this.stub = oclProcRemoteStub;
    }

    @Override
    public List<String> getDeviceNames() throws RemoteException {
        try {
            return stub.getDeviceNames();
        } catch (Exception err) {
            JavaApplication.log(err);
            throw err;
        }
    }

    @Override
    public ArrayList<Delegs.VoidObserver> getObserversOpenClUserDisabled() throws RemoteException {
        try {
            return stub.getObserversOpenClUserDisabled();
        } catch (Exception err) {
            JavaApplication.log(err);
            throw err;
        }
    }

    @Override
    public boolean isOclCapable(String deviceName) throws RemoteException {
        try {
            return stub.isOclCapable(deviceName);
        } catch (Exception err) {
            JavaApplication.log(err);
            throw err;
        }
    }

    @Override
    public boolean isUserDisabled() throws RemoteException {
        try {
            return stub.isUserDisabled();
        } catch (Exception err) {
            JavaApplication.log(err);
            throw err;
        }
    }

    @Override
    public Mat process(
            DenoiseFrameMat[] frames,
            Object[] denoiseResources,
            String kernel, String kernelName, String deviceName
            ) throws RemoteException {
        try {

            DenoiseFrameByteArr[] byteFrames = new DenoiseFrameByteArr[frames.length];
            // Bytes per frame, taken from the first frame. Example: 1920x1080 RGBA 8-bit gives
            // 2073600 pixels * 4 bytes = 8294400; every frame is treated as this size.
            int matByteSize = (int) (frames[0].matRgba.total() * frames[0].matRgba.elemSize());
            for (int i = 0; i < frames.length; i++) {
                // This first pass carries no pixels, only each frame's identity, so the cache
                // query stays small.
                byteFrames[i] = new DenoiseFrameByteArr(null, frames[i].fileName, frames[i].frameId);
            }

            // cache[i] answers for byteFrames[i], so the reply needs at least frames.length
            // entries.
            boolean cache[] = stub.hasCache(byteFrames, matByteSize);

            for (int i = 0; i < frames.length; i++) {
                byte[] bytes = null;
                // Frames reported as cached keep null bytes, so only uncached pixels are sent.
                if (!cache[i]) {
                    bytes = new byte[matByteSize];
                    frames[i].matRgba.get(0, 0, bytes);
                }
                byteFrames[i] = new DenoiseFrameByteArr(bytes, frames[i].fileName, frames[i].frameId);
            }

            final int sourceWidth = frames[0].matRgba.width();
            final int sourceHeight = frames[0].matRgba.height();
            final int matCvType = frames[0].matRgba.type();
            final byte[] bytesOut = stub.process(
                    byteFrames, sourceWidth, sourceHeight, matCvType, denoiseResources, kernel, kernelName, deviceName);

            // The reply is read as height x width x 3 bytes; for example, 1920x1080 gives 6220800
            // bytes, the same BGR layout the local process returns.
            Mat outMat = new Mat(sourceHeight, sourceWidth, CvType.CV_8UC3);
            outMat.put(0, 0, bytesOut);

            return outMat;

        } catch (Exception err) {
            JavaApplication.log(err);
            throw err;
        }
    }

    @Override
    public void setUserDisabled(boolean userDisabled) throws RemoteException {
        try {
            stub.setUserDisabled(userDisabled);
        } catch (Exception err) {
            JavaApplication.log(err);
            throw err;
        }
    }
}
