/*
 * Holds shared numeric ids for local and remote MS4 files, plus error codes.
 */
package com.dalvilia.tms4webserver.server;

public class TMS4W {

    /**
     * MS4 File id
     */
    public static int LOCAL_MS4_FILE_ID = 10000;
    public static int REMOTE_MS4_FILE_ID = 10001;

    /**
     * Error code
     */
    public static int ERROR_CODE = 2000;
    /**
     * Codes are offsets from the base: 2001 here, then 2002.
     */
    public static int INVALID_PORT = ERROR_CODE + 1;
    public static int INVALID_FILE_CERTIFICATION = ERROR_CODE + 2;
}
