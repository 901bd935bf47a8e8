/*
 * Both public read methods wrap their input in an InputSource and pass it to the protected read.
 * That method parses the whole document with a DOM builder that loads no external entities and no
 * external DTD. It then wraps only the root element in a Configuration.
 */
package com.dorbevel.tools.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Liest eine XML-Datei als Configuration ihres Wurzelelements; externe Entities werden nicht
 * geladen.
 */
public class ConfigurationHelper
{
	public static Configuration read( File file ) throws IOException, SAXException, ParserConfigurationException
	{
		// The file is handed over as a URI system id, so the parser opens the file itself.
		return read( new InputSource( file.toURI().toString() ) );
	}
	
	public static Configuration read( InputStream in ) throws IOException, SAXException, ParserConfigurationException
	{
		return read( new InputSource( in ) );
	}
	
	protected static Configuration read( InputSource source ) throws IOException, SAXException, ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws a ParserConfigurationException when the parser lacks a feature, so
		// read fails instead of parsing with that feature left on.
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Parse errors surface as SAXException, read errors as IOException. Neither is caught
		// here.
		return new Configuration( builder.parse( source ).getDocumentElement() );
	}
}
