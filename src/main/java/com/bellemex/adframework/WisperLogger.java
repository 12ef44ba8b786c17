/*
 * Exposes a static log method to the remote side under the map name "Logger". The method takes one
 * string parameter and writes each message as a debug line prefixed with a row of asterisks.
 */
package com.bellemex.adframework;

import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;

public class WisperLogger extends WisperObject
{
    public static WisperClassModel registerRpcClass()
    {
        WisperClassModel wisperClassModel = new WisperClassModel(WisperLogger.class, "Logger");

        WisperParameterType[] logParams = new WisperParameterType[1];
        logParams[0] = WisperParameterType.STRING;
        // The method is registered with the remote name "log" and the Java name "log", taking one
        // STRING parameter.
        WisperMethod logMethod = new WisperMethod("log", "log", logParams);
        wisperClassModel.addStaticMethod(logMethod);

        return wisperClassModel;
    }

    public static void log(String stringToLog)
    {
        Logger logger = LoggerFactory.getLogger(WisperLogger.class);
        logger.debug("*************************" + stringToLog);
    }
}
