/*
 * Wraps the static native calls of TBASCli in an object that owns one native handle, obtained in
 * the constructor and released by close. Each public method first checks the handle and then
 * forwards to the matching native call with it. Any state the native side keeps therefore lives
 * behind this one handle and is shared by all calls on the instance. The boolean methods turn a
 * native status of 0 into true and anything else into false. Once close has run, every method
 * except close throws.
 */
package com.jalvirex.tbascli;

public class TBASClient {
    /**
     * 0 means there is no handle: before init succeeds and after close. checkHandle rejects it.
     */
    private long hHandle = 0;

    public TBASClient() {
        // Construction throws rather than returning an instance without a handle, so a live object
        // always starts with a nonzero handle.
        init();
    }

    private void init() {
        hHandle = TBASCli.TBASCLI_Init();
        if (hHandle == 0) {
            throw new RuntimeException("TBASClient initialize failed, Handle is null");
        }
    }

    public void close() {
        // The > 0 guard makes a second close do nothing. Zeroing the field makes later calls fail
        // in checkHandle instead of passing a released handle to native code.
        if (hHandle > 0) {
            TBASCli.TBASCLI_Exit(hHandle);
            hHandle = 0;
        }
    }

    public int getVersion() {
        checkHandle();
        return TBASCli.TBASCLI_GetVersion(hHandle);
    }

    public void setConnect(String szIPAddr, int nPort) {
        checkHandle();
        TBASCli.TBASCLI_SetConnect(hHandle, szIPAddr, nPort);
    }

    public void setHead(int nBranchNo, int nFuncNo) {
        checkHandle();
        TBASCli.TBASCLI_SetHead(hHandle, nBranchNo, nFuncNo);
    }

    public void setSenderId(int nSenderId) {
        checkHandle();
        TBASCli.TBASCLI_SetSenderId(hHandle, nSenderId);
    }

    public void setRange(int nRowOfField, int nRowOnMax) {
        checkHandle();
        TBASCli.TBASCLI_SetRange(hHandle, nRowOfField, nRowOnMax);
    }

    public void setKey(String key) {
        checkHandle();
        TBASCli.TBASCLI_SetKey(hHandle, key);
    }

    public void addField(String fieldName) {
        checkHandle();
        TBASCli.TBASCLI_AddField(hHandle, fieldName);
    }

    public void addValue(String fieldValue) {
        checkHandle();
        TBASCli.TBASCLI_AddValue(hHandle, fieldValue);
    }

    public boolean connect() {
        checkHandle();
        // True only when the native call returns exactly 0. Any other code, positive or negative,
        // gives false and the code itself is dropped. callServer, move, moveBegin, next and
        // disConnect map their results the same way.
        if (TBASCli.TBASCLI_Connect(hHandle) == 0)
            return true;
        else
            return false;
    }

    public boolean connectx(String userTokenID, String user_password) {
        checkHandle();
        if (TBASCli.TBASCLI_Connectx(hHandle, userTokenID, user_password) == 0)
            return true;
        else
            return false;
    }

    public void setRecvTimeout(int nTimeout) {
        checkHandle();
        TBASCli.TBASCLI_SetRecvTimeout(hHandle, nTimeout);
    }

    public int getRecvTimeout() {
        checkHandle();
        return TBASCli.TBASCLI_GetRecvTimeout(hHandle);
    }

    public boolean callServer() {
        checkHandle();
        if (TBASCli.TBASCLI_CallServer(hHandle) == 0)
            return true;
        else
            return false;
    }

    public int getErrorNo() {
        checkHandle();
        return TBASCli.TBASCLI_GetErrorNo(hHandle);
    }

    public String getErrorMsg() {
        checkHandle();
        return TBASCli.TBASCLI_GetErrorMsg(hHandle);
    }

    public int getDataSetCount() {
        checkHandle();
        return TBASCli.TBASCLI_GetDataSetCount(hHandle);
    }

    /**
     * Returns the native status as it is, unlike move or next, which reduce it to a boolean.
     */
    public int setCurDataSet(int nDataSetIndex) {
        checkHandle();
        return TBASCli.TBASCLI_SetCurDataSet(hHandle, nDataSetIndex);
    }

    public String getDataSetName() {
        checkHandle();
        return TBASCli.TBASCLI_GetDataSetName(hHandle);
    }

    public int getSenderId() {
        checkHandle();
        return TBASCli.TBASCLI_GetSenderId(hHandle);
    }

    public int getRecordCount() {
        checkHandle();
        return TBASCli.TBASCLI_GetRecordCount(hHandle);
    }

    public boolean move(int nRecNo) {
        checkHandle();
        // A nonzero result, for example for a record number the native side refuses, comes back as
        // false with no exception.
        if (TBASCli.TBASCLI_Move(hHandle, nRecNo) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean moveBegin() {
        checkHandle();
        if (TBASCli.TBASCLI_MoveBegin(hHandle) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean next() {
        checkHandle();
        if (TBASCli.TBASCLI_Next(hHandle) == 0)
            return true;
        else
            return false;
    }

    public int getFieldCount() {
        checkHandle();
        return TBASCli.TBASCLI_GetFieldCount(hHandle);
    }

    public String getFieldName(int nFieldIndex) {
        checkHandle();
        return TBASCli.TBASCLI_GetFieldName(hHandle, nFieldIndex);
    }

    public int fieldLenByName(String szFieldName) {
        checkHandle();
        return TBASCli.TBASCLI_FieldLenByName(hHandle, szFieldName);
    }

    public String fieldByName(String szFieldName) {
        checkHandle();
        return TBASCli.TBASCLI_FieldByName(hHandle, szFieldName);
    }

    /**
     * The native call gets only the handle, so whatever it frees belongs to that handle, which
     * stays valid afterwards.
     */
    public void freePack() {
        checkHandle();
        TBASCli.TBASCLI_FreePack(hHandle);
    }

    public boolean disConnect() {
        checkHandle();
        if (TBASCli.TBASCLI_DisConnect(hHandle) == 0)
            return true;
        else
            return false;
    }

    /**
     * Any handle that is not positive counts as missing, matching the > 0 test in close, so the
     * two agree on what a live handle is.
     */
    private void checkHandle() {
        if (hHandle <= 0)
            throw new RuntimeException("TBASClient Handle is NULL");
    }
}
