/*
 * Loads the TBASClientJNI native library when the class is first initialized, and declares static
 * native methods that all work on a long handle returned by TBASCLI_Init. Loading first tries the
 * JVM library path. If that fails with UnsatisfiedLinkError and the classpath root is a plain
 * folder, it loads a base library and then the JNI library from that folder by absolute path. The
 * .dll or .so file names are chosen from the platform's path separator. Every other native method
 * takes the handle as its first argument, so they all act on the state behind one handle.
 */
package com.jalvirex.tbascli;

import java.io.File;
import java.net.URI;
import java.net.URL;

class TBASCli {
    static {
        // The OS guess rests only on path.separator: a colon selects the .so names, and anything
        // else keeps the .dll names.
        String osName = "win";
        String pathSeparator = System.getProperty("path.separator");
        if (pathSeparator.equalsIgnoreCase(":"))
            osName = "linux";
        try {
            System.loadLibrary("TBASClientJNI");
        } catch (SecurityException ex) {
            // A SecurityException is printed and swallowed, so the class still initializes and the
            // first native call fails with UnsatisfiedLinkError instead.
            ex.printStackTrace();
            System.out.println("Load TBASClientJNI Library Failed");
        } catch (UnsatisfiedLinkError ex) {
            // Not on the library path: load the libraries from the classpath root instead
            final URL resource = TBASCli.class.getClassLoader().getResource("");
            // File(URI) accepts only file: URIs, so a null lookup or a jar: root must not reach
            // the File conversion below.
            if (resource == null || !"file".equals(resource.getProtocol())) {
                // An archive's root is no folder: log as above and leave the class usable
                ex.printStackTrace();
                System.out.println("Load TBASClientJNI Library Failed");
            } else {
                // Going through URI decodes escapes, so file:/opt/my%20app/classes/ becomes
                // /opt/my app/classes, without the trailing slash. An error thrown by the load
                // calls below is not caught and fails class initialization.
                String strLibPath = new File(URI.create(resource.toExternalForm())).getAbsolutePath();
                if (osName.equalsIgnoreCase("win"))
                    loadDLL(strLibPath);
                else if (osName.equalsIgnoreCase("linux"))
                    loadSO(strLibPath);
                else
                    loadDLL(strLibPath);
            }
        }
    }

    /**
     * Returns the handle that every other native method takes; TBASClient treats 0 as a failed
     * initialization.
     */
    public native static long TBASCLI_Init();

    public native static int TBASCLI_Exit(long hHandle);

    public native static int TBASCLI_GetVersion(long hHandle);

    public native static void TBASCLI_SetConnect(long hHandle, String szIPAddr, int nPort);

    public native static void TBASCLI_SetHead(long hHandle, int nBranchNo, int nFuncNo);

    public native static void TBASCLI_SetSenderId(long hHandle, int nSenderId);

    public native static void TBASCLI_SetRange(long hHandle, int nRowOfField, int nRowOnMax);

    public native static void TBASCLI_SetKey(long hHandle, String key);

    public native static void TBASCLI_AddField(long hHandle, String fieldName);

    public native static void TBASCLI_AddValue(long hHandle, String fieldValue);

    public native static int TBASCLI_Connect(long hHandle);

    public native static int TBASCLI_Connectx(long hHandle, String userTokenID, String user_password);

    public native static void TBASCLI_SetRecvTimeout(long hHandle, int nTimeout);

    public native static int TBASCLI_GetRecvTimeout(long hHandle);

    public native static int TBASCLI_CallServer(long hHandle);

    public native static int TBASCLI_GetErrorNo(long hHandle);

    public native static String TBASCLI_GetErrorMsg(long hHandle);

    public native static int TBASCLI_GetDataSetCount(long hHandle);

    public native static int TBASCLI_SetCurDataSet(long hHandle, int nDataSetIndex);

    public native static String TBASCLI_GetDataSetName(long hHandle);

    public native static int TBASCLI_GetSenderId(long hHandle);

    public native static int TBASCLI_GetRecordCount(long hHandle);

    public native static int TBASCLI_Move(long hHandle, int nRecNo);

    public native static int TBASCLI_MoveBegin(long hHandle);

    public native static int TBASCLI_Next(long hHandle);

    public native static int TBASCLI_GetFieldCount(long hHandle);

    public native static String TBASCLI_GetFieldName(long hHandle, int nFieldIndex);

    public native static int TBASCLI_FieldLenByName(long hHandle, String szFieldName);

    public native static String TBASCLI_FieldByName(long hHandle, String szFieldName);

    public native static void TBASCLI_FreePack(long hHandle);

    public native static int TBASCLI_DisConnect(long hHandle);

    private static void loadDLL(String strLibPath)
            throws SecurityException, UnsatisfiedLinkError {
        String fileSeparator = System.getProperty("file.separator");

        // The base library is loaded before the JNI bridge so that it is already in the process
        // when the bridge is linked.
        System.load(strLibPath + fileSeparator + "TBASClient.dll");
        System.load(strLibPath + fileSeparator + "TBASClientJNI.dll");
    }

    private static void loadSO(String strLibPath)
            throws SecurityException, UnsatisfiedLinkError {
        String fileSeparator = System.getProperty("file.separator");

        // Same order as loadDLL, with the Unix lib*.so names.
        System.load(strLibPath + fileSeparator + "libTBASClient.so");
        System.load(strLibPath + fileSeparator + "libTBASClientJNI.so");
    }
}
