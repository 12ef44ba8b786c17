/*
 * Shared static helpers for IO and units. They read streams into bytes or UTF-8 text, find and
 * create the SDK cache directory on external storage, and map names to cache files by hash. They
 * also convert between dp, device pixels and MRAID points, and turn strings and hex text into
 * bytes. Cache lookups chain getCachedFile to getMediaCacheDir and getHashedUrl, while the storage
 * checks combine the mount state with CapabilityManager. The class holds no state.
 */
package com.bellemex.internal.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;

import com.bellemex.AdInfo;
import com.bellemex.internal.capability.CapabilityManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Util Class which is used for IO operations.
 */
public final class IOUtils
{

    /**
     * Chunk size used by convertInputStreamToByteArray for each read.
     */
    private static final int DEFULT_BUFFER_SIZE = 16 * 1024;

    private IOUtils()
    {

    }

    public static byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException
    {
        int readBytes = 0;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[DEFULT_BUFFER_SIZE];
        // read returns -1 at end of stream and otherwise the count actually read. Only that many
        // bytes are copied, so a short last read adds no leftover buffer data. The caller still
        // owns inputStream and must close it.
        while ((readBytes = inputStream.read(buffer, 0, buffer.length)) != -1) {
            byteArrayOutputStream.write(buffer, 0, readBytes);
        }
        // flush and close have no effect on a ByteArrayOutputStream, and toByteArray still works
        // after close.
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    public static String convertByteArraytoString(byte[] inputByteArray) throws UnsupportedEncodingException
    {
        return new String(inputByteArray, "utf-8");
    }

    /**
     * Method to Fetch the media cache location based on API level and SD card
     * 
     * @param Context
     * @return Cache Directory
     */
    public static File getMediaCacheDir(Context context)
    {
        File file = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // getExternalCacheDir returns null when external storage is unavailable. The
                // resulting NullPointerException is caught below, and null is returned. File
                // collapses the doubled slash into one separator. mkdir creates only the last
                // directory and its result is not checked, so the returned File may not exist.
                file = new File(context.getExternalCacheDir().getAbsolutePath() + "//ws-sdk");
                if (!file.exists()) {
                    file.mkdir();
                }
            } else {
                // Branch for API levels below FROYO, which uses the root of external storage.
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "//ws-sdk");
                if (!file.exists()) {
                    file.mkdir();
                }
            }
        } catch (Exception e) {
        }
        return file;
    }

    /**
     * Method to Fetch the cache location inside the public pictures directory
     * 
     * @return Cache Directory
     */

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalStoragePublicCacheDir()
    {
        File file = null;
        String dirName = "//ws-sdk";
        try {
            // Directory under the shared Pictures folder. The same mkdir and null-on-exception
            // rules as getMediaCacheDir apply.
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                    + dirName);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
        }
        return file;
    }

    public static String getHashedUrl(String url)
    {
        // The String hash in hex gives a short file name of up to 8 characters. Different URLs
        // with equal hashes map to the same file, and a null url throws.
        return Integer.toHexString(url.hashCode());
    }

    public static File getCachedFile(Context context, String fileName)
    {
        File cacheDir = getMediaCacheDir(context);
        // Null whenever no cache directory could be obtained.
        return cacheDir == null ? null : new File(cacheDir, getHashedUrl(fileName));
    }

    /**
     * Method to Convert from Dp to pixel
     * 
     * @param Context
     * @param Value
     *            in DP
     * @return Value in pixels
     */
    public static int getDpToPix(Context context, int value)
    {
        Resources r = context.getResources();
        // applyDimension multiplies by the display density, and the cast truncates. For example,
        // 10 dp at density 1.5 gives 15, and at density 1.33 gives 13 (13.3 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, r.getDisplayMetrics());
    }

    public static byte[] getBytesFromString(String srtData)
    {
        byte[] binaryData = null;
        // Blank input gives null rather than an empty array.
        if (!StringUtils.isBlank(srtData)) {
            try {
                binaryData = srtData.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Unsupported Decoding then return as binary data as null
                return binaryData;
            }
        }
        return binaryData;
    }

    public static byte[] getBytesFromHexString(String hexString)
    {

        byte[] data = null;

        if (!StringUtils.isBlank(hexString)) {
            try {
                int strLength = hexString.length();

                if (strLength % 2 != 0)// an odd-length hex string cannot be
                                       // converted into whole bytes
                {
                    return data;
                }

                // Each pair of characters becomes one byte: the high digit shifted left by 4 plus
                // the low digit. For example, "1F" gives 31 and "ff" gives (byte) 255, which is
                // -1.
                data = new byte[strLength / 2];
                for (int intLoop = 0; intLoop < strLength; intLoop = intLoop + 2) {
                    data[intLoop / 2] = (byte) ((Character.digit(hexString.charAt(intLoop), 16) << 4) + Character.digit(hexString.charAt(intLoop + 1), 16));
                }
            } catch (Exception e) {
                // Exception while getting byte[] from hex string
                return null;
            }
        }
        return data;
    }

    public static int convertDevicePixelToMraidPoint(int aPixel, Context aContext)
    {
        // Pixels are divided by density and rounded. At density 2.0, 300 px gives 150 points and
        // 301 px gives 151, since 150.5 rounds up.
        return Math.round(aPixel / aContext.getResources().getDisplayMetrics().density);
    }

    public static int convertMraidPointToDevicePixel(int aPoint, Context aContext)
    {
        // Inverse of convertDevicePixelToMraidPoint. A round trip can drift after rounding: at
        // density 2.0, 301 px becomes 151 points and then 302 px.
        return Math.round(aPoint * aContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Use to add check is the request parameter is reserved.
     * 
     * @param urlParameter
     * @return boolean
     */
    public static boolean isReservedUrlParameter(String urlParameter)
    {
        // The list is rebuilt on every call, and contains matches exact, case-sensitive names
        // only.
        List<String> reservedParameterList = new ArrayList<String>();
        reservedParameterList.add("ssid");
        reservedParameterList.add("ver");
        reservedParameterList.add("openUdid");
        reservedParameterList.add("openUdid.sha1");
        reservedParameterList.add("deviceManufacturer");
        reservedParameterList.add("deviceModel");
        reservedParameterList.add("deviceVersion");
        reservedParameterList.add("deviceOsPlatform");
        reservedParameterList.add("deviceLocale");
        reservedParameterList.add("operator");
        reservedParameterList.add("countryCode");
        reservedParameterList.add("screenWidthPx");
        reservedParameterList.add("screenHeightPx");
        reservedParameterList.add("connectionType");
        reservedParameterList.add("coordinates");
        reservedParameterList.add("bssid");
        reservedParameterList.add("ssid");
        reservedParameterList.add("cellid");
        reservedParameterList.add("celllac");
        reservedParameterList.add("cellpsc");
        reservedParameterList.add("androidId");
        reservedParameterList.add("androidId.sha1");
        reservedParameterList.add("perf_ms");
        reservedParameterList.add("perf_reqid");
        reservedParameterList.add("perf_status");
        reservedParameterList.add("format");
        reservedParameterList.add("callback");
        reservedParameterList.add("mode");
        reservedParameterList.add("expandDirection");
        return reservedParameterList.contains(urlParameter);
    }

    /**
     * Use to find out whether we have permission to write and mounted.
     * 
     * @return boolean
     */

    public static boolean isLocalStorageAccessible(Context context)
    {
        boolean accessible = false;
        // Both the mounted state and the storage capability are required.
        if (isLocalStorageWritable() && isWritePermissionGranted(context)) {
            accessible = true;
        }
        return accessible;
    }

    public static boolean isLocalStorageWritable()
    {
        boolean localStorageWritable;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts as writable. A read-only mount or any other state gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            localStorageWritable = true;
        } else {
            localStorageWritable = false;
        }
        return localStorageWritable;
    }

    public static boolean isWritePermissionGranted(Context context)
    {
        return CapabilityManager.isStorageCapabilityPermitted(context);
    }

    /**
     * Use to parse string with px
     * 
     * @param valueInPixels
     *            String will be in the format , "300px"
     * @return int
     */
    public static int parsePixelString(String valueInPixels)
    {
        int parsedValue = 0;

        // Null, blank and "auto" all give 0.
        if ((valueInPixels != null) && (valueInPixels.trim().length() > 0) && (!valueInPixels.equalsIgnoreCase("auto"))) {
            try {
                // Every "px" is removed before parsing, so "300px" gives 300. Parsing does not
                // trim, so " 300px", "300dp" and "12.5px" throw and leave 0.
                parsedValue = Integer.parseInt(valueInPixels.replace("px", ""));
            } catch (NumberFormatException nfe) {
                // number format exception has occurred return default 0.
            }
        }

        return parsedValue;
    }

    public static boolean isValidAdInfo(AdInfo adInfo, Context context)
    {
        boolean isValid = true;
        // An ad with speech-kit info needs audio recording, and ad code containing the calendar
        // marker needs calendar access. Missing either permission makes the ad invalid, while an
        // ad needing neither stays valid. getCode must not return null here.
        if (adInfo.getSpeechKitInfo() != null) {
            isValid = isValid && CapabilityManager.isRecordAudioCapabilityPermitted(context);
        }
        if (adInfo.getCode().contains("/*SDK Calendar ")) {
            isValid = isValid && CapabilityManager.isCalendarCapabilityPermitted(context);
        }

        return isValid;
    }

    /**
     * Converts an {@link InputStream} into a {@link String}.
     * 
     * @param in
     *            the InputStream
     * @return the String
     * @throws java.io.IOException
     */
    public static String convertInputStreamToString(InputStream in) throws IOException
    {
        StringBuilder textBuilder = new StringBuilder();
        // Reads one character at a time through a buffered UTF-8 reader. The stream is not closed
        // here.
        Reader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        int c = 0;
        while ((c = reader.read()) != -1) {
            textBuilder.append((char) c);
        }
        return textBuilder.toString();
    }
}
