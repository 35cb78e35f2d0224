/*
 * File-reading helpers for plain text, JSON configuration and JAXB unmarshalling. XML is read
 * either from a whole file or from the rDE element inside a SOAP 1.2 envelope. The JSON reader
 * builds on readTextFile. Both unmarshalling methods take a JAXB context path, print exceptions
 * and return null on failure. The JSON reader instead ends the process with status -1 when the
 * file is missing or empty.
 */
package com.quadelor.uteis;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UtilFiles {

	/**
	 * Returns null, not "", for a zero-length file or a file that does not exist, since
	 * File.length gives 0 for both. Lines are rejoined with "\n" whatever the original separator,
	 * and a final newline is always added: a file holding "a\r\nb" gives "a\nb\n". FileReader uses
	 * the platform's default charset.
	 */
	public static String readTextFile(File file) throws IOException {

		if (file.length() == 0) {
			return null;
		}

		StringBuffer conteudo = new StringBuffer();
		FileReader fileReader = null;
		LineNumberReader lineNumberReader = null;

		try {

			fileReader = new FileReader(file);
			lineNumberReader = new LineNumberReader(fileReader);
			String linha;

			while ((linha = lineNumberReader.readLine()) != null) {
				conteudo.append(linha + "\n");
			}

		} catch (IOException ioException) {
			// Callers get a new IOException whose cause is the original one.
			throw new IOException(ioException);
		} finally {

			// Closing lineNumberReader also closes the fileReader it wraps.
			if (lineNumberReader != null) {
				try {
					lineNumberReader.close();
				} catch (IOException ignore) {}
			}

			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException ignore) {}
			}
		}

		return conteudo.toString();
	}

	/**
	 * Parses the file as a SOAP 1.2 message and pulls the body content out as a standalone
	 * Document. It then unmarshals the first rDE element with the JAXB context path given in
	 * context, and returns null on any failure.
	 */
	public static Object readAndUnmarshallDocumentFromSoapBody(String context, File file) {

		JAXBContext jaxbContext = null;
		Unmarshaller jaxbUnmarshaller = null;
		Object object = null;

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		InputStream inStream = null;

		documentBuilderFactory.setNamespaceAware(true);

		try {

			inStream = new FileInputStream(file);

			// This string equals SOAPConstants.SOAP_1_2_PROTOCOL, so the file must hold a SOAP 1.2
			// envelope.
			MessageFactory messageFactory = MessageFactory.newInstance("SOAP 1.2 Protocol");
			SOAPMessage soapMessage = messageFactory.createMessage(null, inStream);

			SOAPPart soapPart = soapMessage.getSOAPPart();

			SOAPEnvelope envelope = soapPart.getEnvelope();
			SOAPBody soapBody = envelope.getBody();

			// extractContentAsDocument expects exactly one child element in the body and removes
			// it from the body when it builds the Document.
			Document document = soapBody.extractContentAsDocument();
			// Matches the node name exactly, so a prefixed element such as x:rDE would not match;
			// item(0) is the first match in document order.
			NodeList nodeList = document.getElementsByTagName("rDE");

			Node rde = nodeList.item(0);

			jaxbContext = JAXBContext.newInstance(context);
			jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// A body without rDE gives null, as the other failures do.
			object = rde == null ? null : jaxbUnmarshaller.unmarshal(rde);

		} catch (JAXBException | SOAPException | IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException ignore) {}
		}

		return object;
	}

	/**
	 * Unmarshals the whole file with the given context path. The handler prints each validation
	 * event to standard output and returns true, so unmarshalling continues past errors instead of
	 * stopping.
	 */
	public static Object readAndUnmarshallDocument(String context, File file) {

		JAXBContext jaxbContext = null;
		Unmarshaller jaxbUnmarshaller = null;
		InputStream inStream = null;
		Object object = null;

		try {

			jaxbContext = JAXBContext.newInstance(context);
			jaxbUnmarshaller = jaxbContext.createUnmarshaller();

			jaxbUnmarshaller.setEventHandler(new ValidationEventHandler() {

				@Override
				public boolean handleEvent(ValidationEvent event) {

					System.out.println("\nEVENT");
					System.out.println("SEVERITY:  " + event.getSeverity());
					System.out.println("MESSAGE:  " + event.getMessage());
					System.out.println("LINKED EXCEPTION:  " + event.getLinkedException());
					System.out.println("LOCATOR");
					System.out.println("    LINE NUMBER:  " + event.getLocator().getLineNumber());
					System.out.println("    COLUMN NUMBER:  " + event.getLocator().getColumnNumber());
					System.out.println("    OFFSET:  " + event.getLocator().getOffset());
					System.out.println("    OBJECT:  " + event.getLocator().getObject());
					System.out.println("    NODE:  " + event.getLocator().getNode());
					System.out.println("    URL:  " + event.getLocator().getURL());

					return true;
				}
			});

			inStream = new FileInputStream(file);
			object = jaxbUnmarshaller.unmarshal(inStream);

		} catch (JAXBException | FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException ignore) {}
		}

		return object;
	}

	public static JsonObject readJsonFile(String filename) {

		File file = new File(filename);
		return readJsonFile(file);
	}

	/**
	 * A missing file prints its absolute path and ends the process, and so does an empty one. A
	 * read failure prints the stack trace and returns null.
	 */
	public static JsonObject readJsonFile(File file) {

		JsonObject jsonObject;

		if (!file.exists()) {

			// The ??? placeholder is replaced with the file's absolute path before the message is
			// printed.
			String message = "O arquivo de configuraÃ§Ã£o: \"???\" nÃ£o existe!";
			message = message.replace("???", file.getAbsolutePath());

			System.err.println(message);
			System.exit(-1);
		}

		String configJson = null;

		try {
			configJson = UtilFiles.readTextFile(file);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			return null;
		}

		if (configJson != null && !configJson.isEmpty()) {
			Gson gson = new Gson();
			jsonObject = gson.fromJson(configJson, JsonObject.class);
		} else {
			System.exit(-1);
			// Never reached after System.exit, but the assignment gives jsonObject a value on
			// every path, as Java's definite-assignment rule requires.
			jsonObject = null;
		}

		return jsonObject;
	}
}
