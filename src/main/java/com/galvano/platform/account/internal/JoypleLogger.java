/*
 * Logs failed and completed HTTP calls and reports client-side exceptions to a server log
 * endpoint. httpErrorLog sends a failed Response one of two ways. With no API error it goes to
 * clientExceptionLog, which prints request details and, unless the error code is -400, passes the
 * exception to clientErrorToServer. Otherwise serverExceptionLog prints the server's error fields.
 * clientErrorToServer turns the exception's stack frames into a JSON array and posts it as a guest
 * JSON request. The shared static logLevel drives isDebug, isTestMode and isRelease, and
 * setLogLevel changes it when release mode is off.
 */
package com.galvano.platform.account.internal;

import android.annotation.SuppressLint;

import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joyple Android SDK Logger
 */
public class JoypleLogger {

    static final String TAG = "JoypleLog";
    static final String JOYPLE_PKG = "com.galvano";
    /**
     * Built once when the class is initialized, so a later change to the contents server does not
     * affect this value.
     */
    static final String SERVER_LOG_URI = GalvanoConfig.getContentsServer() + "/logs/client/add";
    protected static LogLevel logLevel = LogLevel.RELEASE;

    /**
     * clientExceptionLog does not send exceptions with this error code to the server; they are
     * only logged locally.
     */
    private static final int NETWORK_ERROR_CODE = -400;

    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static void clientExceptionLog(Response response) {

        //클라이언트 에러로그 파라미터 - client exception
        String logFormat = "[ Joyple Client ErrorLog, time:%s ]"
                + "\n - Exception: %s"
                + "\n - errorCode: %d"
                + "\n - errorMessage: %s"
                + "\n[ HTTP Request Logs ]\n%s";

        // Reading the request is wrapped in the try below. If any getter throws, requestInfo keeps
        // only the lines added before the failure, and it may stay empty.
        Request request = response.getRequest();
        String requestInfo = "";
        try {
            requestInfo += "\n - API URL: " + request.getApiPath();
            requestInfo += "\n - Method: " + request.getMethod();
            requestInfo += "\n - Headers: \n" + Response.getArrangeHeaders(request.getHeaders());
            requestInfo += "\n - RequestBody: " + request.getRequestBody();
        } catch (Exception ignore) {
        }

        // This must be non-null: its error code and message are read right away. httpErrorLog
        // sends a response here only when it has no API error.
        JoypleException e = response.getException();

        // Arguments follow the placeholders in order: timestamp, the exception's string form,
        // error code, message, and the request block.
        Logger.e(e, logFormat,
                sdf.format(new Date()),
                e,
                e.getErrorCode(),
                e.getMessage(),
                requestInfo);
        // For example, an error code of -400 is logged above but not posted. Any other code also
        // triggers the server report.
        if (e.getErrorCode() != NETWORK_ERROR_CODE) {
            clientErrorToServer(e);
            Logger.d("clientErrorToServer(), exception:%s", e.getMessage());
        }
    }

    /**
     * Works like the one-argument overload but also sends apiInfo. If reading the request throws,
     * apiInfo keeps only the fields put before the failure.
     */
    public static void clientErrorToServer(Request request, Exception e) {
        JSONObject apiInfo = new JSONObject();
        try {
            apiInfo.put("path", request.getApiPath());
            apiInfo.put("method", request.getMethod());
            apiInfo.put("requestBody", request.getRequestBody());
        } catch (Exception ignore) {
        }
        int errorIndex = 0;
        JSONArray errorArray = new JSONArray();
        for (StackTraceElement ste : e.getStackTrace()) {
            String errClassName = ste.getClassName();
            String errMethodName = ste.getMethodName();
            // The same exception message is repeated in every kept frame object.
            String errMessage = e.getMessage();

            int errLine = ste.getLineNumber();
            JSONObject errorObj = new JSONObject();
            // Only frames whose class name contains JOYPLE_PKG are sent. errorIndex counts only
            // kept frames, so frames [android.A, com.galvano.B, java.C, com.galvano.D] give
            // indices 0 and 1. If no frame matches, an empty array is still posted.
            if (errClassName.contains(JoypleLogger.JOYPLE_PKG)) {

                try {
                    errorObj.put("errorIndex", errorIndex);
                    errorObj.put("errorMessage", errMessage);
                    errorObj.put("className", errClassName);
                    errorObj.put("methodName", errMethodName);
                    errorObj.put("lineNumber", errLine);
                } catch (JSONException ignore) {
                }

                errorArray.put(errorObj);
                errorIndex++;
            }
        }
        // Sent as a GUEST request with a JSON body. Both callbacks only write a debug line, and
        // the response result is not used.
        JoypleAppRequest joypleAppRequest = new JoypleAppRequest(SERVER_LOG_URI);
        joypleAppRequest.setRequestType(Request.RequestType.GUEST);
        joypleAppRequest.setBodyType(Request.BodyType.JSON);
        // errorInfo may be an empty array when no frame belongs to the SDK package.
        joypleAppRequest.addParameter("errorInfo", errorArray);
        joypleAppRequest.addParameter("apiInfo", apiInfo);
        joypleAppRequest.post(new JoypleAppResponse() {
            @Override
            public void onError(Response error) {
                Logger.d("JoypleLog:%s", "clientErrorToServer() - onFailed");
            }

            @Override
            public void onComplete(JSONObject result, Response response) throws JSONException {
                Logger.d("JoypleLog:%s", "clientErrorToServer() - onSuccess");
            }
        });
    }

    /**
     * client의 에러 로그를 서버로 전송
     */
    public static void clientErrorToServer(Exception e) {
        // Same frame filtering and indexing as the two-argument overload, but only errorInfo is
        // posted, with no apiInfo.
        int errorIndex = 0;
        JSONArray errorArray = new JSONArray();
        for (StackTraceElement ste : e.getStackTrace()) {
            String errClassName = ste.getClassName();
            String errMethodName = ste.getMethodName();
            String errMessage = e.getMessage();

            int errLine = ste.getLineNumber();
            JSONObject errorObj = new JSONObject();
            if (errClassName.contains(JoypleLogger.JOYPLE_PKG)) {

                try {
                    errorObj.put("errorIndex", errorIndex);
                    errorObj.put("errorMessage", errMessage);
                    errorObj.put("className", errClassName);
                    errorObj.put("methodName", errMethodName);
                    errorObj.put("lineNumber", errLine);
                } catch (JSONException ignore) {
                }

                errorArray.put(errorObj);
                errorIndex++;
            }
        }
        JoypleAppRequest joypleAppRequest = new JoypleAppRequest(SERVER_LOG_URI);
        joypleAppRequest.setRequestType(Request.RequestType.GUEST);
        joypleAppRequest.setBodyType(Request.BodyType.JSON);
        joypleAppRequest.addParameter("errorInfo", errorArray);
        joypleAppRequest.post(new JoypleAppResponse() {
            @Override
            public void onError(Response error) {
                Logger.d("JoypleLog:%s", "clientErrorToServer() - onFailed");
            }

            @Override
            public void onComplete(JSONObject result, Response response) throws JSONException {
                Logger.d("JoypleLog:%s", "clientErrorToServer() - onSuccess");
            }
        });
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * A null API error means the failure happened on the client side. Any non-null API error is
     * treated as a server-reported error.
     */
    public static void httpErrorLog(Response response) {
        if (response.getAPIError() == null)
            clientExceptionLog(response);
        else
            serverExceptionLog(response);
    }

    //HTTP 요청/응답 로그
    public static void httpResponseLog(Response response) {

        // Parameter comes from the request's params, and STATE from the response's Joyple object.
        // Both are converted with toString, so neither may be null.
        String logFormat = "[ HTTP Request/Response Log ]" + "\n - URI : %s" + "\n - Parameter : %s" + "\n - HTTP responseCode : %d" + "\n - STATE : %s" + "\n\n\n";
        Logger.i(logFormat,
                response.getRequest().getApiPath(),
                response.getRequest().getParams().toString(),
                response.getResponseCode(),
                response.getJoypleObject().toString());
    }

    public static boolean isDebug() {
        // Compares enum ordinals, so any level declared at or before DEBUG counts as debug.
        // Reordering LogLevel's constants changes the result.
        return logLevel.ordinal() <= LogLevel.DEBUG.ordinal();
    }

    public static boolean isRelease() {
        // Unlike isDebug and isTestMode, this is an exact match: only RELEASE itself returns true.
        return logLevel.ordinal() == LogLevel.RELEASE.ordinal();
    }

    public static boolean isTestMode() {
        // Like isDebug, this depends on LogLevel's declaration order. Every level up to and
        // including TEST_MODE counts.
        return logLevel.ordinal() <= LogLevel.TEST_MODE.ordinal();
    }

    //서버 에러로그 - server exception
    private static void serverExceptionLog(Response response) {

        // Reached only through httpErrorLog when getAPIError is non-null, so the errorCode and
        // errorType lookups below do not hit null.
        String logFormat = "[ Joyple API Server ErrorLog ]"
                + "\n - URI : %s"
                + "\n - RequestBody : %s"
                + "\n - HTTP responseCode : %d"
                + "\n - HTTP responseBody : %s"
                + "\n - API errorCode : %d" + "\n - API errorType : %s";
        // The response's exception is passed as the throwable, and the request params are printed
        // in the RequestBody slot.
        Logger.e(response.getException(),
                logFormat,
                response.getRequest().getApiPath(),
                response.getRequest().getParams().toString(),
                response.getResponseCode(),
                response.getResponseBody(),
                response.getAPIError().getErrorCode(),
                response.getAPIError().getErrorType()
        );
    }

    public static void setLogLevel(LogLevel level) {
        // When GalvanoConfig.isReleaseMode is set, the call is ignored and the level stays at its
        // current value, which starts as RELEASE.
        if (!GalvanoConfig.isReleaseMode) {
            // Takes effect at once for all later isDebug, isTestMode and isRelease checks, since
            // they read this shared field.
            JoypleLogger.logLevel = level;
        }

    }
}
