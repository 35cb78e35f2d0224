/*
 * Validates an XML document against a W3C XML Schema and keeps each problem found as an EventXSD
 * record. Each validation call first resets eventos and stores the schema path in schemaLocation.
 * Only then does getSchema build the Schema from that field, so the setter has to run first. A
 * HandlerXSD attached to the Validator appends one event per warning, error or fatal error, and
 * callers read them afterwards through getEventos. The boolean result and the event list are
 * separate: the handler records errors without throwing, so a document with validation errors can
 * return true while eventos is non-empty.
 */
package com.quadelor.nfs.nfe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * @descrption Realiza validação de NFe contra o Schema XML
 */
public class NFeValidadorSchema {

	/**
	 * Chooses how getSchema loads the schema location and how valida reads the document; CONTENT
	 * is the only kind where the document is passed as text.
	 */
	public enum TipoSchema {URL, FILE, JAR, CONTENT}
	/**
	 * Filled by HandlerXSD during the latest validation and replaced by a new empty list at the
	 * start of each validation method, so events never carry over between calls.
	 */
	private List<EventXSD> eventos;
	/**
	 * Path or URL that getSchema reads; each validation call sets it before calling getSchema.
	 */
	private String schemaLocation;

	/**
	 * Loads the schema from a file path whatever its location looks like. Any exception is printed
	 * and yields false, including a missing XML file, or newValidator on a null schema. Problems
	 * the handler receives go only to eventos.
	 */
	public boolean validaXML(String xmlPath, String xsd) {

		eventos = new LinkedList<EventXSD>();

		try {

			setSchemaLocation(xsd);
			Schema schema = getSchema(TipoSchema.FILE);

			Validator validator = schema.newValidator();
			validator.setErrorHandler(new HandlerXSD());

			SAXSource source = new SAXSource(new InputSource(new FileInputStream(xmlPath)));
			validator.validate(source);

		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Builds a W3C XML Schema from getSchemaLocation(), read as a URL, file path or classpath
	 * resource according to tipo (a file path for CONTENT). Returns null when the file does not exist
	 * or when the schema fails to parse.
	 */
	private Schema getSchema(TipoSchema tipo) {

		Schema schema = null;
		// The W3C XML Schema namespace, which SchemaFactory uses to select the XSD schema
		// language.
		final String NS_XSD = "http://www.w3.org/2001/XMLSchema";

		SchemaFactory schemaFactory = SchemaFactory.newInstance(NS_XSD);
		String xsd = getSchemaLocation();

		try {

			switch (tipo) {

			case URL:
				schema = schemaFactory.newSchema(new URL(xsd));
				break;
			// CONTENT falls through to FILE because only the document, not the schema, is given as
			// text.
			case CONTENT:
			case FILE:
				File file = new File(xsd);
				// A missing file returns null before the factory is called, and callers treat null
				// as failure.
				if (!file.exists()) 
					return null;

				schema = schemaFactory.newSchema(file);
				break;
			case JAR:
				// Resolved relative to this class's package unless xsd starts with '/', as
				// Class.getResourceAsStream does.
				InputStream in = NFeValidadorSchema.class.getResourceAsStream(xsd);
				SAXSource source = new SAXSource(new InputSource(in));
				schema = schemaFactory.newSchema(source);
				break;
			default:
			}

		} catch (MalformedURLException | SAXException ex) {
			// A malformed URL or a schema parse failure leaves schema null, so the caller sees the
			// same null as for a missing file.
			ex.printStackTrace();
		}

		return schema;
	}

	/**
	 * For URL, JAR and FILE the xml argument is a file path. For CONTENT it is the XML text itself,
	 * and xsd is a file path as for FILE.
	 */
	public boolean valida(TipoSchema tipoSchema, String xml, String xsd) {

		eventos = new LinkedList<EventXSD>();
		setSchemaLocation(xsd);

		Schema schema = getSchema(tipoSchema);
		// A missing or unparseable schema gives false without adding any events.
		if (schema == null) return false;
		Validator validator = schema.newValidator();
		validator.setErrorHandler(new HandlerXSD());

		SAXSource source = null;

		try {

			// URL and JAR only change how the schema is loaded; the document is still read from a
			// file path.
			switch (tipoSchema) {

			case URL:
			case JAR:
			case FILE:
				source = new SAXSource(new InputSource(new FileInputStream(xml)));
				break;
			case CONTENT:
				// Read from memory, so xml must hold the document itself, not a path.
				source = new SAXSource(new InputSource(new StringReader(xml)));
				break;
			default:
				break;
			}

			// Problems passed to HandlerXSD go to eventos without throwing; only exceptions reach
			// the catches below and turn the result to false.
			validator.validate(source);

		} catch (FileNotFoundException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			return false;
		} catch (SAXException | IOException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean validaXMLPorArquivo(String xmlPath, String xsdPath) {

		eventos = new LinkedList<EventXSD>();
		return false;
	}

	public boolean validaXMLPorConteudo(String xmlConteudo, String xsdPath) {

		eventos = new LinkedList<EventXSD>();
		return false;
	}

	public void setSchemaLocation(String url) {
		this.schemaLocation = url;
	}

	public String getSchemaLocation() {

		// When no location has been set, shows a modal error dialog and returns null, so getSchema
		// then works with a null path.
		if (this.schemaLocation == null) {
			JOptionPane.showMessageDialog(null, "Localização do schema de validação do xml não informada.", "Schema de Validação de xml", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return schemaLocation;
	}

	/**
	 * The events of the latest validation call, or null if no validation method has run yet.
	 */
	public List<EventXSD> getEventos() {
		return eventos;
	}

	/**
	 * One reported problem: tipo is "warning", "error" or "fatal error" as HandlerXSD sets it, and
	 * linha and coluna come from the SAX exception, which gives -1 when the position is unknown.
	 */
	public class EventXSD {

		private String tipo;
		private String mensagem;
		private int linha;
		private int coluna;

		public EventXSD(String tipo, String mensagem, int linha, int coluna) {

			this.tipo = tipo;
			this.mensagem = mensagem;
			this.linha = linha;
			this.coluna = coluna;
		}

		public String getTipo() {
			return tipo;
		}

		public String getMensagem() {
			return mensagem;
		}

		public int getLinha() {
			return linha;
		}

		public int getColuna() {
			return coluna;
		}
	}

	/**
	 * An inner, non-static class, so it can append to the enclosing validator's eventos; none of
	 * its methods rethrow, so validation continues after each reported problem.
	 */
	private class HandlerXSD implements ErrorHandler {

		@Override
		public void warning(SAXParseException e) throws SAXException {
			addListaEventos(e, "warning");
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			addListaEventos(e, "error");
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			addListaEventos(e, "fatal error");
		}

		private void addListaEventos(SAXParseException e, String tipo) {
			eventos.add(new EventXSD(tipo, e.getMessage(), e.getLineNumber(), e.getColumnNumber()));
		}
	}
}
