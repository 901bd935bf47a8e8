/*
 * Static helpers for SAX pipelines. parse reads a file and feeds its events to a ContentHandler.
 * createXMLSerializer returns an Apache XMLSerializer handler that writes indented UTF-8 XML to a
 * byte stream.
 */
package com.dorbevel.tools.xml;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XMLPipeHelper
{
    public static XMLSerializer createXMLSerializer(OutputStream target)
    {
        OutputFormat fmt = new OutputFormat();
        fmt.setIndenting(true);
        fmt.setIndent(2);
        // A line width of 0 turns off line wrapping in OutputFormat, so only nesting determines
        // line breaks.
        fmt.setLineWidth(0);
        fmt.setMethod("xml");
        fmt.setEncoding("utf-8");
        XMLSerializer ser = new XMLSerializer(fmt);
        ser.setOutputByteStream(target);
        return ser;
    }

    public static InputSource createInputSource(File file)
        throws IOException
    {
        InputSource source = new InputSource(new FileInputStream(file));
        // The absolute path as system id lets relative references in the document resolve against
        // the file's location.
        source.setSystemId(file.getAbsolutePath());
        return source;
    }

    public static void parse(File source, ContentHandler contentHandler)
        throws SAXException, IOException
    {
        // XMLReaderFactory picks the reader class from the org.xml.sax.driver property or the
        // platform default.
        XMLReader reader = XMLReaderFactory
            .createXMLReader();
        // do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // setFeature throws SAXNotRecognizedException or SAXNotSupportedException if the reader
        // cannot honor a feature, so parsing fails before any input is read.
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setContentHandler(contentHandler);
        reader.parse(createInputSource(source));
    }
}
