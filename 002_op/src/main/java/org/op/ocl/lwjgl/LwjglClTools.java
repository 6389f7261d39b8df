/*
 * Small helpers over the LWJGL OpenCL binding: creating the CL library once, mapping each device
 * found to its platform, and reading a device's name.
 */
package org.op.ocl.lwjgl;

import static org.lwjgl.opencl.CL10.CL_DEVICE_NAME;
import static org.lwjgl.opencl.CL10.CL_DEVICE_TYPE_ALL;

import java.util.HashMap;
import java.util.List;

import org.lwjgl.LWJGLException;
import org.lwjgl.opencl.CL;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLPlatform;

public class LwjglClTools {

    public void createCL() throws LWJGLException {
        // Creation is skipped when the binding is already up, so repeated calls do no harm.
        if (!CL.isCreated()) {
            CL.create();
        }
    }

    /**
     * Every device of every platform, of any type (a CPU platform such as pocl counts too), mapped
     * to its platform.
     */
    public HashMap<CLDevice, CLPlatform> getGpuDevices() {
        HashMap<CLDevice, CLPlatform> result = new HashMap<CLDevice, CLPlatform>();
        for (CLPlatform platform : CLPlatform.getPlatforms()) {
            List<CLDevice> devices = platform.getDevices(CL_DEVICE_TYPE_ALL);
            // A platform that reports no devices gives null, which is skipped.
            if (null != devices) {
                for (CLDevice device : devices) {
                    // A device reported twice keeps the last platform seen.
                    result.put(device, platform);
                }
            }
        }
        return result;
    }

    public String getDeviceName(CLDevice device) {
        return device.getInfoString(CL_DEVICE_NAME);
    }
}
