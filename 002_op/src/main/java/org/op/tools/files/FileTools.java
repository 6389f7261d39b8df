package org.op.tools.files;

import java.io.File;

public class FileTools {

    /**
     * The folder of file, ending in the separator.
     */
    public static String getPath(String file) {
        return new File(file).getAbsoluteFile().getParent() + File.separator;
    }

    /**
     * The program's temp folder, ending in the separator; created on demand.
     */
    public static String getTempPath() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "optmp" + ProcessHandle.current().pid());
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    public static void deleteTempFiles() {
        delete(new File(getTempPath()));
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                delete(c);
            }
        }
        f.delete();
    }
}
