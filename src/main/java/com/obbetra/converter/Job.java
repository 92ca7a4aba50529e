/*
 * Wraps a native job handle that is derived from a converter handle. The constructor is
 * package-private, so callers get jobs through Converter.createJob. Each public method forwards
 * the handle to a native call. Boolean results report success, and getLastError supplies a code
 * and text. destroyObject frees the handle once and zeroes it, and finalize reuses it.
 */
package com.obbetra.converter;

import java.net.SocketException;
import java.util.Dictionary;
import java.util.Enumeration;

public class Job
{
    /**
     * The native getLastError fills this in place, and each getLastError call creates a new
     * instance.
     */
    public static class JobError
    {
        public int Code;
        public String Text;

        void set(int code, String text)
        {
            Code = code;
            Text = text;
        }
    }

    public void setOptions(String options)
    {
        setOptions(_handle, options);
    }

    public void setDocMetadata(byte[] docMetadata)
    {
        setDocMetadata(_handle, docMetadata);
    }

    public boolean createOutput(String outputPath)
    {
       return createOutput(_handle, outputPath);
    }

    public boolean appendDoc(String inputPath, String documentName)
    {
      return appendDoc(_handle, inputPath, documentName);
    }

    public boolean appendDoc(byte[] buffer, String documentName)
    {
        return appendBytes(_handle, buffer, documentName);
    }

    /**
     * A null or empty map falls back to the plain byte append. Otherwise the map is flattened into
     * parallel arrays at matching indexes, so {"a"→1, "b"→2} becomes keys ["a","b"] and values
     * [1,2] in enumeration order. Keys must be Strings.
     */
    public boolean appendDoc(byte[] buffer, String documentName, Dictionary values)
    {
        if ((values == null) || (values.size() == 0))
            return appendDoc(buffer, documentName);

        String [] keys = new String [values.size()];
        Object  [] _values = new Object[values.size()];

        int i=0;
        for(Enumeration<String> iterator=values.keys(); iterator.hasMoreElements();)
        {
            String key = iterator.nextElement();
            keys[i] = key;
            _values[i] = values.get(key);
            i++;
        }

        return appendBytesWithParam(_handle, buffer, documentName, keys, _values);

    }

    public boolean close()
    {
        return close(_handle);
    }

    public JobError getLastError()
    {
        JobError error = new JobError();
        getLastError(_handle, error);
        return error;
    }

    public void destroyObject()
    {

        // Zeroing after the free makes repeated calls and the later finalize harmless.
        if (_handle != 0)
            destroyHandle(_handle);
        _handle = 0;
    }

    protected void finalize() throws Throwable
    {
        destroyObject();
    }

    /**
     * Throws when native creation yields zero, so every constructed Job starts with a nonzero
     * handle.
     */
    Job(long converterHandle) throws SocketException {
        _handle= createHandle(converterHandle);
        if (_handle == 0)
            throw new SocketException("Job creation failed");
    }

    private long _handle;

    private native static long createHandle(long converterHandle);
    private native static void destroyHandle(long handle);
    private native static void setOptions(long handle, String options);
    private native static void setDocMetadata(long handle, byte [] metaData);
    private native static boolean createOutput(long handle, String outputPath);
    private native static boolean appendDoc(long handle, String inputPath, String documentName);
    private native static boolean appendBytes(long handle, byte [] buffer, String documentName);
    private native static boolean appendBytesWithParam(long handle, byte [] buffer, String documentName, String [] keys, Object [] values);
    private native static boolean close(long handle);
    private native static void getLastError(long handle, JobError error);
}
