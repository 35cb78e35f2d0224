/*
 * Static helpers for an electronic fiscal document tool: date and number formatting, text cleanup
 * to digits or plain Latin-1 within a length limit, SQL literal building, JSON pair appending,
 * file read/write, and DOM/JAXB/string XML conversion. The helpers share no mutable state except
 * the two accent tables. Most I/O and XML failures are reported through showMessage, which either
 * opens a dialog or appends to Principal.msgToWeb depending on Principal.getIsWeb(), and the
 * method then returns null or false rather than throwing. Several overloads only fill in a default
 * window title, "JBusiness", and delegate to the full version.
 */
package com.quadelor.uteis;

import com.quadelor.jbusiness.gui.JOptionPane;
import com.quadelor.nfs.Principal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Uteis {
	
	/**
	 * ESQUERDA keeps the rightmost characters when text is cut; any other value, null included,
	 * keeps the leftmost.
	 */
	public enum TipoTruncaFrase {DIREITA, ESQUERDA};
	
	/**
	 * Paired with semAcento by position: the character at index i here is replaced by the
	 * character at index i there, so both strings must keep the same length and order, e.g. 'ç' at
	 * index 1 maps to 'c'.
	 */
	private static final String acentuado   = "§çÇáéíóúýÁÉÍÓÚÝàèìòùÀÈÌÒÙãõñäëïöüÿÄËÏÖÜÃÕÑâêîôûÂÊÎÔÛ";
	private static final String semAcento   = "PcCaeiouyAEIOUYaeiouAEIOUaonaeiouyAEIOUAONaeiouAEIOU";

	/**
	 * Returns null on null input or on a parse failure, after printing the stack trace;
	 * SimpleDateFormat stops at the end of the matched pattern, so trailing text is ignored.
	 */
	public static Date strToDate(String strData, String formato) {
		if (strData==null||formato==null) return null;
		
		Date date = null;
		DateFormat dateFormat;
			try {
				dateFormat = new SimpleDateFormat(formato);
				date = dateFormat.parse(strData);
			
			} catch (ParseException e) {
				e.printStackTrace();
			}
		
		return date;
	}

	
	public static String dateFormate(Date data, String formato){
		DateFormat dateFormat = new SimpleDateFormat(formato);
		return data!=null?dateFormat.format(data):null;
	}
	
	public static Date toDate(XMLGregorianCalendar xmlGregorianCalendar){
		if(xmlGregorianCalendar==null) return null;
		
		return xmlGregorianCalendar.toGregorianCalendar().getTime();
	}
		
	/**
	 * Compares against the current time, since a null comparison date falls back to now.
	 */
	public static boolean dataVigente(String dataVigencia) {
		return dataVigente(dataVigencia, null);
	}
	
	/**
	 * True only when the comparison instant is strictly after the start date, e.g. "01/01/2020"
	 * against "2020-01-02T10:00:00-03:00" picks the ISO pattern because of the 'T' and returns
	 * true. A missing or unparsable comparison date falls back to now.
	 */
	public static boolean dataVigente(String dataVigencia, String dataComparacao) {
		if (dataVigencia == null || dataVigencia.isEmpty()) return false;
		
		Date vigencia = Uteis.strToDate(dataVigencia, "dd/MM/yyyy");
		if (vigencia==null) return false;
		
		String formato = "dd/MM/yyyy";
		if (dataComparacao!=null&&dataComparacao.contains("T"))
				formato = "yyyy-MM-dd'T'HH:mm:ssXXX";
			
		Date comparacao = Uteis.strToDate(dataComparacao, formato);
		if (comparacao==null) comparacao = new Date();
		
		return comparacao.after(vigencia);
	}
	
	/**
	 * Every comma in the result becomes a dot, whether decimal or grouping, e.g. pattern "#0.00"
	 * with 3.5 under a comma-decimal locale gives "3,50" and then "3.50".
	 */
	public static String decimalFormate(Object valor, String formato){
		if (valor==null) return null;
		DecimalFormat df = new DecimalFormat(formato);
		return df.format(valor).replace(",", ".");
	}
	
	/**
	 * A null value is printed as zero, e.g. (null, 2) gives "0.00"; the comma replacement undoes
	 * locales whose String.format uses a decimal comma.
	 */
	public static String decimalFormate(Double valor, int casasDecimais) {
		if (valor==null) valor = 0d;
		String s = String.format("%." + casasDecimais + "f", valor);
		return s.replace(",", ".");
	}

	/**
	 * Decodes with the platform default charset.
	 */
	public static String byteToString(byte [] b) {
		if (b==null) return null;
		return new String(b);
	}
	
	public static String soNumeros(String texto) {
		return soNumeros(texto, null, null);
	}
	
	/**
	 * Keeps ASCII digits only, then truncates, e.g. "12.345-678" becomes "12345678"; with
	 * tamanhoMaximo 5 it returns "45678" for ESQUERDA and "12345" otherwise. A null maximum means
	 * no truncation.
	 */
	public static String soNumeros(String texto, Integer tamanhoMaximo, TipoTruncaFrase tipoTruncaFrase){
		if(texto==null) return null;
		StringBuffer saida = new StringBuffer( texto.length() );
		//Declara um StringBuffer com o tamanho da String
		if (texto.length()==0) 
			return saida.toString(); 
		
		//Verifica se o texto é vazio. Se sim, retorna o texto.
		for (int i=0; i< texto.length(); i++) { 
			//Varredura do texto em procura de números. Se for um número, concatena no StringBuffer.
			char c = texto.charAt(i);
			if ( c >= '0' && c <= '9'){
				saida.append(c);
			}
		} 
		
		String strRetorno = saida.toString();
		if (tamanhoMaximo!=null && tamanhoMaximo<strRetorno.length())
			if (tipoTruncaFrase==TipoTruncaFrase.ESQUERDA)
				return strRetorno.substring(saida.length()-tamanhoMaximo).trim();
			else
				return strRetorno.substring(0,tamanhoMaximo).trim();
		else
			return strRetorno.trim(); //retorna o texto com o tamanho redefinido
	} 
	
	public static String texto2NFe(String texto, Integer tamanhoMaximo){
		return texto2NFe(texto, tamanhoMaximo, null);
	}
	
	/**
	 * Unlike soNumeros, tamanhoMaximo is unboxed in the length check, so callers pass a value
	 * here.
	 */
	public static String texto2NFe(String texto, Integer tamanhoMaximo, TipoTruncaFrase tipoTruncaFrase){
		if(texto==null) return null;
		
		// Each replacement is applied to the whole buffer, but presence is tested on the original
		// text, which gives the same result since the replacement characters are unaccented.
		StringBuffer buffer = new StringBuffer(texto);
		
		//Troca cada caractere acentuado pelo correspondente sem acento
		for (int i=0;i<acentuado.length();i++)
			if (texto.indexOf(String.valueOf(acentuado.charAt(i)))>=0)
				buffer.replace(0, buffer.length(), buffer.toString().replaceAll(String.valueOf(acentuado.charAt(i)),String.valueOf(semAcento.charAt(i))));
		
		String strRetorno = buffer.toString();
		//Substitui por espaço os caracteres fora do intervalo de espaço a ÿ
		strRetorno = strRetorno.replaceAll("[^ -ÿ]", " ");
		if (tamanhoMaximo<strRetorno.length())
			if (tipoTruncaFrase==TipoTruncaFrase.ESQUERDA)
				return strRetorno.substring(strRetorno.length()-tamanhoMaximo).trim();
			else
				return strRetorno.substring(0,tamanhoMaximo).trim();
		else
			return strRetorno.trim(); //retorna o texto com o tamanho redefinido
	}
	
	/**
	 * readLine drops line terminators, so lines are joined with no separator; the stream is left
	 * open for the caller.
	 */
	public static StringBuffer toStringBuffer(InputStream inputStream) throws IOException{
		InputStreamReader inputStreamReader= new InputStreamReader(inputStream);
	    BufferedReader bufferedReader= new BufferedReader(inputStreamReader);
	    StringBuffer stringBuffer= new StringBuffer();
	    String str= null;
	         
	    while ((str= bufferedReader.readLine()) != null)
	        stringBuffer.append(str);

	    return stringBuffer;
	}
	
	/**
	 * Builds an inline SQL literal; single quotes inside strings are doubled, e.g. O'Brien becomes
	 * 'O''Brien'. Integer and BigDecimal are checked before the general Number case but produce
	 * the same toString output; dates carry no milliseconds or zone.
	 */
	public static String toStringSql(Object valor){
		if (valor==null) 
			return "NULL";
		
		if (valor instanceof String) 
			return "'" + (((String) valor).replace("'", "''"))+"'";
		
		if (valor instanceof Boolean) 
			return ((Boolean) valor).booleanValue() ? "1" : "0"; 
		
		if (valor instanceof Date) {
			SimpleDateFormat simpledateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String strData = simpledateFormat.format((Date) valor);
			return "'"+strData+"'";
		}

		if (valor instanceof Integer) {
			Integer valorInteger = (Integer) valor;
			return valorInteger.toString();
		}

		if (valor instanceof BigDecimal) {
			BigDecimal valorBigDecimal = (BigDecimal) valor;
			return valorBigDecimal.toString();
		}

		if (valor instanceof Number) {
			Number valorNumber = (Number) valor;
			return valorNumber.toString();
		}
		
		if(valor instanceof XMLGregorianCalendar){
			XMLGregorianCalendar valorXmlGregorianCalendar = (XMLGregorianCalendar) valor;
			Date data = valorXmlGregorianCalendar.toGregorianCalendar().getTime();
			// Reuses the Date branch so both date types give the same literal format.
			return toStringSql(data);
		}
		
		return "<ERRO: Tipo "+valor.getClass().getName()+" nÃ£o reconhecido pelo mÃ©todo toStringSql()>";
	}
	
	public static Document getNewDocument(){
		return getNewDocument(null, "JBusiness");
	}
	
	/**
	 * With a null file name an empty document is built; if the file cannot be opened,
	 * getFileInputStream has already shown the error and null is returned.
	 */
	public static Document getNewDocument(String arquivoXml, String titulo) {
		Document document = null;
		FileInputStream fileInputStream = null; 
		
		if (arquivoXml!=null){
			fileInputStream = getFileInputStream(arquivoXml);
			if (fileInputStream==null) return null;
		}
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
			dbf.setNamespaceAware(true);
			// DOCTYPE declarations are rejected, so a file containing one fails with SAXException,
			// is reported, and yields null.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			
			if (fileInputStream!=null) 
				document = dbf.newDocumentBuilder().parse(fileInputStream);
			else
				document =  dbf.newDocumentBuilder().newDocument();
			
		} catch (SAXException e) {
			Uteis.showMessage(e.getMessage(),titulo,javax.swing.JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch (IOException e) {
			Uteis.showMessage(e.getMessage(),titulo,javax.swing.JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			Uteis.showMessage(e.getMessage(),titulo,javax.swing.JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		
		return document;
	}
	
	public static String documentToString(Node doc){
		return documentToString(doc, "JBusiness");
	}
	
	public static String documentToString(Node doc, String titulo){
		return documentToString(doc, titulo, null);
	}
	
	/**
	 * The optional argument is an output property name that is set to "yes", e.g.
	 * OutputKeys.OMIT_XML_DECLARATION.
	 */
	public static String documentToString(Node doc, String titulo, String outputPropertyTransformer){
		String msg = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer trans = tf.newTransformer();
						
			trans.setOutputProperty(OutputKeys.METHOD, "xml");
			trans.setOutputProperty(OutputKeys.INDENT, "no");
			
			if(outputPropertyTransformer!=null){
				 trans.setOutputProperty(outputPropertyTransformer, "yes");
			}
			
			StreamResult sr = new StreamResult(os);	
			DOMSource source = new DOMSource(doc);
			trans.transform(source, sr);
					
		} catch (TransformerConfigurationException e) {
			msg = e.getMessage();
			e.printStackTrace();
		} catch (TransformerException e) {
			msg = e.getMessage();
			e.printStackTrace();
		}
		    
		if (msg!=null) {
			Uteis.showMessage(msg,titulo,javax.swing.JOptionPane.ERROR_MESSAGE);
			return null;
		}
		else 
			return os.toString(StandardCharsets.UTF_8);
	}
	
	public static void appendSBFmtJSon(StringBuilder sb, String nome, String valor){
		appendSBFmtJSon(sb, nome, valor, ",", "\n");
	}
	
	/**
	 * Appends one "nome":"valor" pair; the separator is added only when the builder already has
	 * content, while the line break is added every time. A value ending in "{" is written unquoted
	 * to open a nested object, e.g. on an empty builder ("a","1") then ("b","{") gives newline
	 * "a":"1", then ",", newline "b":{. A null value is written as the bare word null.
	 */
	public static void appendSBFmtJSon(StringBuilder sb, String nome, String valor, String separador, String quebraDeLinha){
		if (sb.length()>0 && separador!=null) 
			sb.append(separador);
		
		if (quebraDeLinha!=null) 
			sb.append(quebraDeLinha);
		
		sb.append("\"");
		sb.append(nome);
		sb.append("\"");
		sb.append(":");
		if (valor!=null && !valor.endsWith("{")) sb.append("\"");
		sb.append(valor);
		if (valor!=null && !valor.endsWith("{")) sb.append("\"");
	}

	public static File getNewFile(String fileName, String path){
		String pathFileName = getPathFilename(fileName, path, false);
        if(pathFileName==null) return null;
        return new File(pathFileName);
	}

	/**
	 * A save dialog opens when path is null or alterarPathFileName is true; cancelling returns
	 * null. The path always ends with a separator, e.g. ("x.xml", "C:\\dados", false) gives
	 * "C:\\dados/x.xml".
	 */
	public static String getPathFilename(String fileName, String path, boolean alterarPathFileName){
		if (path==null||alterarPathFileName){
			if (path==null) path = ""; 
			else 
				if (!path.endsWith("/") && !path.endsWith("\\")) 
					path +="/";
			
			JFileChooser fileChooser = new JFileChooser();
			File fileRetorno = new File(path + fileName);
			fileChooser.setSelectedFile(fileRetorno);
			int retorno = fileChooser.showSaveDialog(null);
			if(retorno != JFileChooser.APPROVE_OPTION) return null;

			fileName = fileChooser.getSelectedFile().getName();
			path = fileChooser.getCurrentDirectory().getPath();
		}
		if (!path.endsWith("/") && !path.endsWith("\\")) 
			path +="/";
		
		return path+fileName;
	}
	
	public static boolean criaArquivo(String strDados, String fileName, String path){
		return criaArquivo(strDados, fileName, path, false);
	}
	
	/**
	 * Passes false, so no dialog opens unless path is null.
	 */
	public static boolean criaArquivo(String strDados, String fileName, String path, boolean alterarPathFileName){
		return criaArquivo(strDados, fileName, path, alterarPathFileName, "JBusiness");
	}
	
	/**
	 * Returns false for null data or name, a cancelled dialog, or a write error; an existing file
	 * is overwritten with UTF-8 text.
	 */
	public static boolean criaArquivo(String strDados, String fileName, String path, boolean alterarPathFileName, 
		String titulo){
		
		if (strDados==null||fileName==null) return false;
		
		String pathFileName = getPathFilename(fileName, path, alterarPathFileName);
		if (pathFileName==null) return false;
		
		try {
			FileWriter fileWriter = new FileWriter(new File(pathFileName), StandardCharsets.UTF_8);

			fileWriter.write(strDados);
			fileWriter.close();
			
			return true; 
		} catch (IOException e) {
			Uteis.showMessage(e.getMessage(),titulo,javax.swing.JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return false;
		}
	}

	public static boolean criaArquivo(Document doc, String fileName, String path){
		return criaArquivo(doc, fileName, path, "JBusiness");
	}
	
	/**
	 * Unlike the string version, this never opens a dialog; the stream is closed in the finally
	 * block whatever the transform result.
	 */
	public static boolean criaArquivo(Document doc, String fileName, String path, String titulo){
		if (path==null) path = ""; 
		if (!path.endsWith("/") && !path.endsWith("\\")) 
			path +="/";
		
		OutputStream os = getFileOutputStream(path+fileName);
		TransformerFactory tf = TransformerFactory.newInstance();
		try {
			Transformer trans = tf.newTransformer();
			
			trans.setOutputProperty(OutputKeys.METHOD, "xml");
			trans.setOutputProperty(OutputKeys.INDENT, "no");
			
			trans.transform(new DOMSource(doc), new StreamResult(os));
			return true;
		} catch (TransformerConfigurationException e) {
			Uteis.showMessage(e.getMessage(),titulo,javax.swing.JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return false;
		} catch (TransformerException e) {
			Uteis.showMessage(e.getMessage(),titulo,javax.swing.JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (os!=null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static FileInputStream getFileInputStream(String nomeArquivo){
		return getFileInputStream(nomeArquivo, "JBusiness");
	}

	/**
	 * Failures are shown to the user and return null; the caller owns and must close the returned
	 * stream.
	 */
	public static FileInputStream getFileInputStream(String nomeArquivo, String titulo){
		FileInputStream fileInputStream = null;
		
		try {
			fileInputStream = new FileInputStream(nomeArquivo);
		} catch (FileNotFoundException e) {
			Uteis.showMessage(e.getMessage(),titulo,javax.swing.JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		
		return fileInputStream;
	}

	public static FileOutputStream getFileOutputStream(String nomeArquivo){
		return getFileOutputStream(nomeArquivo, "JBusiness");
	}

	/**
	 * Creates or truncates the file; on failure the message is shown and null is returned.
	 */
	public static FileOutputStream getFileOutputStream(String nomeArquivo, String titulo){
		FileOutputStream fileOutputStream = null;
		
		try {
			fileOutputStream = new FileOutputStream(nomeArquivo);
		} catch (FileNotFoundException e) {
			Uteis.showMessage(e.getMessage(),titulo,javax.swing.JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		
		return fileOutputStream;
	}
	
	/**
	 * Reads with the default charset and ends every line with "\n", so a file without a final line
	 * break still gets one; returns null on I/O error.
	 */
	public static String loadStringFromFile(String url){
	    try{
	        File inputFile=new File(url);
	        BufferedReader reader=new BufferedReader(new FileReader(inputFile));
	        String ln="";
	        String output="";
	        while((ln=reader.readLine())!=null)
	            output+=ln+"\n";
	        reader.close();
	        return output;
	    }catch(IOException e){
	        e.printStackTrace();
	        return null;
	    } 
	}
	
	/**
	 * DOCTYPE declarations are rejected here too; on any failure the offending XML is printed to
	 * standard error and null is returned.
	 */
	public static Document getStringAsDocument(String xmlString) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xmlString)));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.err.println("XML com erro:");
		System.err.println(xmlString);
		System.err.println();

		return null;
	}

	public static Document getJaxbElementASDocument(JAXBElement<?> jaxbElement) {
		return getJaxbElementASDocument(jaxbElement, null, true);
	}
	
	/**
	 * The JAXB context is built from the element's declared type only. Returns null when
	 * marshalling fails.
	 */
	public static Document getJaxbElementASDocument(JAXBElement<?> jaxbElement, XmlAdapter<?, ?> xmlAdapter, boolean namespaceAware) {

		JAXBContext context = null;
		Marshaller marshaller = null;
		Document document = null;
		
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(namespaceAware);
		
		try {
			document = documentBuilderFactory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		try {
			context = JAXBContext.newInstance(jaxbElement.getDeclaredType());
			marshaller = context.createMarshaller();
			if (xmlAdapter!=null) 
				marshaller.setAdapter(xmlAdapter);
			
			marshaller.marshal(jaxbElement, document);
		} catch (JAXBException e) {
			e.printStackTrace();
			return null;
		}
			
		// Drops the generated ns2 and ns3 prefix declarations from the root element.
		document.getDocumentElement().removeAttribute("xmlns:ns3");
		document.getDocumentElement().removeAttribute("xmlns:ns2");
		
		return document;
	}

	/**
	 * Unmarshalling with an explicit class yields a JAXBElement, which is unwrapped to its value;
	 * after a JAXB failure the object stays null and null is returned.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getDocumentASObject(Class<T> classe, Node node) {
		JAXBContext jaxbContext = null;
		Unmarshaller jaxbUnmarshaller = null;
		Object object = null;
		
		try {
			jaxbContext = JAXBContext.newInstance(classe);
			jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		
			DOMSource domSource = new DOMSource(node);
			object = jaxbUnmarshaller.unmarshal(domSource, classe);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		
		if(object instanceof JAXBElement){
			JAXBElement<T> jaxbElement = (JAXBElement<T>) object;
			return jaxbElement.getValue();
		}
		return (T) object;
	}

	@SuppressWarnings("unchecked")
	
	public static <T extends Enum<T>> T getEnumValue(Class<T> pEnum, String strEnum){
		if (strEnum==null) return null;
		
		Method method;
		try {
			method = pEnum.getMethod("fromValue", String.class);
			return (T) method.invoke(pEnum, strEnum);
			
		} catch (NoSuchMethodException e) { 
			return Enum.valueOf(pEnum, strEnum);
		} catch (InvocationTargetException e) {
			// InvocationTargetException means fromValue itself rejected the string.
			System.err.println("Valor incompatÃ­vel: \""+strEnum+"\" !");
			return null;
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * The same encoding is declared to the transformer and used to decode the bytes, so the text
	 * matches its declaration. An indent above zero turns on indenting with that many spaces
	 * through the Apache indent-amount property.
	 */
	public static String getNodeAsString(Node node, String encoding, boolean omitXmlDeclaration, int indent) {
		
		if (node==null) return null;
		if (encoding==null) encoding = "UTF-8";
		
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding); 
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			
			if (omitXmlDeclaration)
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			else
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			
			if (indent>0){
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", ""+indent);
			}
			else
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
			
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}
		
		DOMSource domSource = new DOMSource(node);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		StreamResult streamResult = new StreamResult(outputStream);
		
		try {
			transformer.transform(domSource, streamResult);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
		return outputStream.toString(Charset.forName(encoding));
	}

	/**
	 * No encoding is set, and the bytes are decoded as UTF-8.
	 */
	public static String getNodeAsStringRaw(Node node) {
		
		if (node==null) return null;
		
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}
		
		DOMSource domSource = new DOMSource(node);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		StreamResult streamResult = new StreamResult(outputStream);
		
		try {
			transformer.transform(domSource, streamResult);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
		return outputStream.toString(StandardCharsets.UTF_8);
	}
	
	/**
	 * The title gets the system version prefix. When Principal.getIsWeb() is true no dialog opens:
	 * the message goes into Principal.msgToWeb followed by CRLF for later delivery.
	 */
	public static void showMessage(final String msg, String titulo, final int messageType){
		
		titulo = "DFe V" + Principal.getVersaoSistema() + " - " + titulo;
		if (!Principal.getIsWeb()) 
			JOptionPane.showMessageDialog(null, msg, titulo, messageType);
		else{
			Principal.msgToWeb.append(msg);
			Principal.msgToWeb.append("\r\n");
		}
	}
	
	/**
	 * SHA-1 of the UTF-8 bytes as uppercase hex, two digits per byte. Each byte is padded by
	 * prefixing "00" and keeping the last two characters, e.g. 10 gives "A", then "00A", then
	 * "0A", and -1 gives "FF", since %X prints a Byte as unsigned.
	 */
	public static String getHashCode(String s) {
		MessageDigest md = null;
		StringBuilder sb = new StringBuilder();
		
		try {
			md = MessageDigest.getInstance("SHA-1");
			md.reset();
			md.update(s.getBytes("UTF-8"));
			byte hashDigest[] = md.digest();
			
			for (byte b : hashDigest)
			    sb.append(Uteis.texto2NFe("00" + String.format("%X", b),2,TipoTruncaFrase.ESQUERDA));
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
		return sb!=null && sb.length()>0?sb.toString():null;
	}
	
	public static String strToEmailsValido(String emails){
		StringBuilder sbEmails = new StringBuilder();
		if (emails == null)
			return null;
		for (String email : emails.split(";")) 
			if (email!=null && email.matches("\\S+@\\S+\\.\\S+")) {
				if (sbEmails.length()>0)
					sbEmails.append(";");
				sbEmails.append(email);
			}
		
		return sbEmails.length()>0?sbEmails.toString():null;
}


}
