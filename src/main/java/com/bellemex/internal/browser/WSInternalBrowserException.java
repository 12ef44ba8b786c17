/*
 * Checked exception carrying an ErrorCode, an argument id and a detail text. These default to OK
 * and empty strings, so the getters return null only if null was passed in.
 */
package com.bellemex.internal.browser;

public class WSInternalBrowserException extends Exception {

    private String errorArgumentId ="";
    private ErrorCode errorCode = ErrorCode.OK;
    private String detailMessage ="";

    public WSInternalBrowserException(){
    }

    public WSInternalBrowserException(ErrorCode errorCode) {
        this.errorCode=errorCode;
    }

    public WSInternalBrowserException(ErrorCode errorCode, String errorArgumentId) {
        this.errorCode=errorCode;
        this.errorArgumentId=errorArgumentId;
    }

    public String getErrorArgumentId() {
        return errorArgumentId;
    }

    public void setErrorArgumentId(String errorArgumentId) {
        this.errorArgumentId = errorArgumentId;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    /**
     * Only INITIALIZATION_ERROR yields text: the fixed prefix plus the detail. For example, the
     * detail "Unable to connect to Chrome Custom Tab service" gives "WSInternal browser
     * Initialization failed. Unable to connect to Chrome Custom Tab service"; OK gives an empty
     * string.
     */
    public String getErrorMessage() {
        switch (errorCode) {
            case INITIALIZATION_ERROR:
                return  "WSInternal browser Initialization failed. "+detailMessage;
        }
        return "";
    }

    public enum ErrorCode{
        OK,
        INITIALIZATION_ERROR
    }

}
