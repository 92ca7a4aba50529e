/*
 * Wraps a native converter object identified by a long handle, where zero means no object.
 * createConverter asks native code for a handle and returns null instead of throwing when it gets
 * zero. processConversion hands the handle and paths to native code and returns a result object
 * filled in place. createJob and getKnownFileExtensions refuse a zero handle with SocketException.
 * destroyObject frees the handle and zeroes it, and finalize calls it too.
 */
package com.obbetra.converter;

import java.net.SocketException;

public class Converter
{
    /**
     * The native process call fills this object in place instead of returning one, so
     * processConversion creates a fresh instance for each conversion.
     */
    public static class ConversionResult
    {
        public int ErrorCode;
        public String ErrorText;
        public String Title;

        public void set(int errorCode, String errorText, String title)
        {
            ErrorCode = errorCode;
            ErrorText = errorText;
            Title = title;
        }
    }

    /**
     * Every _E_ constant is negative and every _W_ or _I_ constant is positive, so the sign alone
     * tells them apart when checking ErrorCode.
     */
    public static class ERROR
    {
        public static int O2P_E_UNKFORMAT = -2109666303;
        public static int O2P_E_INVALIDOP = -2109666302;
        public static int O2P_E_NOPAGES = -2109666301;
        public static int O2P_E_NOPDFPRINTER = -2109666300;
        public static int O2P_E_NOSCREENS = -2109666299;
        public static int O2P_E_PRINTTIMEOUT = -2109666298;
        public static int O2P_E_SVCUNAVAIL = -2109666297;
        public static int O2P_W_PARTSMISSING = 37817352;
        public static int O2P_E_PDFACONVFAIL = -2109666295;
        public static int O2P_E_UNKNOWN = -2109666294;
        public static int O2P_E_APPERROR = -2109666293;
        public static int O2P_W_PDFACONVWARN = 37817356;
        public static int O2P_W_SOURCEQUALITY = 37817357;
        public static int O2P_E_PASSWORD = -2109666290;
        public static int O2P_W_DECRYPTERROR = 37817358;
        public static int O2P_E_OCR = -2109666289;
        public static int O2P_E_PDFACOMPLIANCE = -2109666288;
        public static int O2P_I_VOIDRESULT = 37817361;
        public static int O2P_E_PLUGINERROR = -2109666286;
        public static int O2P_E_VBAERROR = -2109666285;
        public static int O2P_E_APPBLOCKED = -2109666284;
        public static int REMOTING_CONNECTION_FAILURE = -2147467259;
        public static int REQUESTED_SERVICE_NOT_FOUND = -2146233077;

    }

    /**
     * Zero means no native object; the guards in destroyObject, createJob and
     * getKnownFileExtensions all test against it.
     */
    private long _handle;
    public static final String VERSION = "2.0.1.0";

    public static Converter createConverter(String converterType)
    {
        long handle = createHandle(converterType);
        if (handle == 0)
            return null;
        Converter converter = new Converter();
        converter._handle = handle;

        return converter;
    }

    public void destroyObject()
    {
        // The guard keeps a zero handle from reaching native code. Zeroing afterwards makes a
        // second call a no-op, so finalize after an explicit destroy does not free the handle
        // twice.
        if (_handle != 0)
            destroyHandle(_handle);
        _handle = 0;
    }

    public ConversionResult processConversion(String inputPath, String outputPath,  String options)
    {
        ConversionResult result = new ConversionResult();
        process(_handle, inputPath, outputPath, options, result);
        return result;
    }

    public Job createJob() throws SocketException
    {
        if (_handle == 0)
            throw new SocketException("Not connected to converter service");

        // The job receives this converter's raw handle value, so it depends on the converter's
        // native object staying alive.
        return new Job(_handle);
    }

    public String getKnownFileExtensions() throws SocketException
    {
        if (_handle == 0)
            throw new SocketException("Not connected to converter service");

        return getKnownFileExtensions(_handle);
    }

    protected void finalize()throws Throwable
    {
        destroyObject();

    }

    private native static long createHandle(String converterType);

    private native static void process(long handle, String inputPath, String outputPath, String options, ConversionResult result);

    private native static String  getKnownFileExtensions(long handle);

    private native static void destroyHandle(long handle);

    private native static void initialize(String version);

    static {

        // The first call assumes the native library is already loaded. If initialize is not yet
        // linked, the UnsatisfiedLinkError triggers loading the library and one retry. A failure
        // in the retry propagates, and class initialization fails.
        try {
            // initialize runtime version in dll
            initialize(VERSION);
        }
        catch(UnsatisfiedLinkError l)
        {
            // load lib
            System.loadLibrary("O2PProxyAPI");
            //re-initialize runtime version in loaded dll
            initialize(VERSION);
        }

    }
}
