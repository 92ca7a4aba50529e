/*
 * Tests for a converter obtained by the name "Default", run against real files under target. They
 * cover single-file conversion, joining several documents into one PDF through a Job, error
 * reporting and shutdown.
 */
package com.obbetra.converter;

import static org.junit.Assert.*;

import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Map;
import org.junit.Test;

public class ConverterTest
{
    /**
     * JUnit builds a new test instance per test method, so each test gets its own converter.
     */
    private Converter converter = Converter.createConverter("Default");

    /**
     * Writes text into the target directory, which must already exist, and returns the new file's
     * path.
     */
    private String file(String name, String text) throws Exception
    {
        return Files.writeString(Path.of("target", name), text).toString();
    }

    @Test
    public void connectsAndLetsGo() throws Exception
    {
        // An empty converter name yields null rather than a converter.
        assertNull(Converter.createConverter(""));
        assertEquals("txt;csv", converter.getKnownFileExtensions());
        converter.destroyObject();
        // After destroyObject, both job creation and extension lookup are expected to throw
        // SocketException.
        assertThrows(SocketException.class, converter::createJob);
        assertThrows(SocketException.class, converter::getKnownFileExtensions);
    }

    @Test
    public void convertsOneDocument() throws Exception
    {
        Converter.ConversionResult result = converter.processConversion(file("Notes.txt", "one (1)\ntwo"), "target/a.pdf", "");
        assertEquals(0, result.ErrorCode);
        assertEquals("Notes", result.Title);
        // Each input line becomes a Tj text operator, with parentheses backslash-escaped as PDF
        // string literals require.
        assertTrue(Files.readString(Path.of("target/a.pdf")).contains("(one \\(1\\)) Tj T*\n(two) Tj"));
        result = converter.processConversion(file("b.doc", ""), "target/b.pdf", "");
        assertEquals(Converter.ERROR.O2P_E_UNKFORMAT, result.ErrorCode);
        assertTrue(result.ErrorText.contains("b.doc"));
    }

    @Test
    public void joinsDocumentsIntoOneOutput() throws Exception
    {
        Job job = converter.createJob();
        job.setDocMetadata("<x/>".getBytes());
        assertTrue(job.createOutput("target/all.pdf"));
        // With b and c taking a page each, the 61 lines must fill two pages to reach a page count
        // of four.
        assertTrue(job.appendDoc(file("a.txt", "a\n".repeat(61)), "a"));
        assertTrue(job.appendDoc("b".getBytes(), "b.txt"));
        assertTrue(job.appendDoc("c".getBytes(), "c.csv", new Hashtable<>(Map.of("Author", 3))));
        assertTrue(job.close());
        String pdf = Files.readString(Path.of("target/all.pdf"));
        assertTrue(pdf.contains("/Count 4"));
        assertTrue(pdf.contains("/Author(3)"));
        // The metadata bytes appear verbatim at the start of a stream.
        assertTrue(pdf.contains("stream\n<x/>"));
    }

    @Test
    public void jobReportsItsLastError() throws Exception
    {
        Job job = converter.createJob();
        assertFalse(job.appendDoc("a.doc", "a"));
        assertEquals(Converter.ERROR.O2P_E_UNKFORMAT, job.getLastError().Code);
        job.createOutput("target/none.pdf");
        assertFalse(job.close());
        // Closing an output with no pages appended fails, and the last error changes from unknown
        // format to no pages.
        assertEquals(Converter.ERROR.O2P_E_NOPAGES, job.getLastError().Code);
    }
}
