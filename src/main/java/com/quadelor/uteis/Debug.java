/*
 * Static helpers that print XML, SOAP, JAXB validation and security data for inspection. The DOM
 * and SOAP printers serialize through an identity Transformer, optionally indented, and report
 * failures by printing stack traces instead of throwing. Two printers take lists of JAXB
 * ValidationEvent: one prints only messages, the other a full dump with severity, linked exception
 * and locator fields. The rest list the installed security providers with their property keys and
 * print a certificate's encoded bytes as Base64.
 */
package com.quadelor.uteis;

import java.io.IOException;
import java.io.PrintStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;

import javax.xml.bind.ValidationEvent;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class Debug {

	/**
	 * Indented output is the default.
	 */
	public static void showNode(Node node, PrintStream printStream) {
		showNode(node, printStream, true);
	}

	public static void showNode(Node node, PrintStream printStream, boolean indent) {

		if (node == null) {
			return;
		}

		// What gets serialized is a deep copy with all descendants; the caller's node is not
		// handed to the transformer.
		Node nodeAux = node.cloneNode(true);
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;

		try {
			// With no stylesheet, newTransformer gives an identity transform, which copies the
			// source to the result unchanged apart from the output properties.
			transformer = transformerFactory.newTransformer();

			if (indent) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				// Processor-specific property that asks for three spaces per nesting level;
				// OutputKeys.INDENT only turns indenting on.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
			}

		} catch (TransformerConfigurationException tce) {
			tce.printStackTrace();
		}

		DOMSource domSource = new DOMSource(nodeAux);
		StreamResult streamResult = new StreamResult(printStream);

		try {
			transformer.transform(domSource, streamResult);

		} catch (TransformerException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the message as it is stored, with no re-indenting, to standard output and ends it
	 * with a newline.
	 */
	public static void showSoapMessageRaw(SOAPMessage soapMessage) {

		try {
			soapMessage.writeTo(System.out);
			System.out.println();
		} catch (SOAPException | IOException e) {
			e.printStackTrace();
		}

	}

	public static void showSoapMessage(SOAPMessage soapMessage) {
		showSoapMessage(soapMessage, true);
	}

	/**
	 * Indents like showNode but always writes to System.out. It serializes the SOAP part's
	 * content, so the envelope is printed and attachments are not.
	 */
	public static void showSoapMessage(SOAPMessage soapMessage, boolean indent) {

		if (soapMessage == null) {
			return;
		}

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;

		try {
			transformer = transformerFactory.newTransformer();

			if (indent) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
			}

		} catch (TransformerConfigurationException tce) {
			tce.printStackTrace();
		}

		Source source = null;
		StreamResult streamResult = new StreamResult(System.out);

		try {
			source = soapMessage.getSOAPPart().getContent();
			transformer.transform(source, streamResult);

		} catch (SOAPException | TransformerException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prints one MESSAGE line per event; an empty list prints nothing.
	 */
	public static void showValidationEventsResumed(ArrayList<ValidationEvent> validationEvents, PrintStream printStream) {

		for (ValidationEvent validationEvent : validationEvents) {

			printStream.println("MESSAGE:  " + validationEvent.getMessage());
		}
	}

	public static void showValidationEvents(ArrayList<ValidationEvent> validationEvents, PrintStream printStream) {

		for (ValidationEvent validationEvent : validationEvents) {
			Debug.showValidationEvent(validationEvent, printStream);
		}
	}

	public static void showValidationEvent(ValidationEvent validationEvent, PrintStream printStream) {

		// The leading blank line separates consecutive events. Values are joined by string
		// concatenation, so null fields print as "null".
		printStream.println("\nEVENT");
		printStream.println("SEVERITY:  " + validationEvent.getSeverity());
		printStream.println("MESSAGE:  " + validationEvent.getMessage());
		printStream.println("LINKED EXCEPTION:  " + validationEvent.getLinkedException());
		printStream.println("LOCATOR");
		printStream.println("    LINE NUMBER:  " + validationEvent.getLocator().getLineNumber());
		printStream.println("    COLUMN NUMBER:  " + validationEvent.getLocator().getColumnNumber());
		printStream.println("    OFFSET:  " + validationEvent.getLocator().getOffset());
		printStream.println("    OBJECT:  " + validationEvent.getLocator().getObject());
		printStream.println("    NODE:  " + validationEvent.getLocator().getNode());
		printStream.println("    URL:  " + validationEvent.getLocator().getURL());
	}

	/**
	 * For each provider, prints its toString and then each of its property keys on its own line,
	 * indented by a tab. Provider extends Properties, so these keys are its registered entries,
	 * such as service names.
	 */
	public static void listSecurityProviders() {

		try {

			Provider[] providers = Security.getProviders();

			for (int i = 0; i < providers.length; i++) {
				System.out.println(providers[i]);
				Enumeration<Object> e = providers[i].keys();

				while (e.hasMoreElements()) {
					System.out.println("\t" + e.nextElement());
				}
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	public static void showCertificate(Certificate certificate) {

		try {
			// The certificate's standard encoded form (DER for X.509), printed as one Base64 line,
			// since the basic encoder adds no line breaks.
			byte[] encoded = certificate.getEncoded();
			Base64.Encoder encoder = Base64.getEncoder();

			System.out.println(encoder.encodeToString(encoded));

		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}

	}
}
