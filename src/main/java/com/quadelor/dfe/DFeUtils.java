/*
 * Static helpers that carry fiscal documents (NF, CTe and MDFe records and their events) from
 * pending database rows to the tax service and back. The count*, alimentaLote* and scan* methods
 * find rows with status 'P'. getNewLoteFromDb creates a batch row, and the alimentaLote* methods
 * copy up to 50 pending items into LotesItems under that batch while switching them to 'L'.
 * signDocument and documentToByteArray prepare the signed XML, and callSoapWebService posts it as
 * SOAP 1.2 over HTTPS. The save* methods then map the returned cStat codes to statuses and write
 * them back through the update* methods. Every method shares state only through the DataSource and
 * the Lote, DFeResult, EventoManager and Inutilizacao objects passed in, which several methods
 * change in place.
 */
package com.quadelor.dfe;

import br.inf.portalfiscal.cte.TCTe;
import br.inf.portalfiscal.cte.TProtCTe;
import br.inf.portalfiscal.eventos.generico.TEvento;
import br.inf.portalfiscal.eventos.generico.TRetEvento;
import br.inf.portalfiscal.mdfe.TMDFe;
import br.inf.portalfiscal.mdfe.TProtMDFe;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TProtNFe;

import com.quadelor.database.DataSource;
import com.quadelor.uteis.Uteis;
import com.quadelor.uteis.UtilSecurity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.helpers.ValidationEventImpl;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3._2000._09.xmldsig_.SignatureType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Declares no fields, so each method depends only on its arguments and on the database reached
 * through the DataSource.
 */
public class DFeUtils {
	
	/**
	 * Counts the PKGNFE_NFS rows still pending ('P'), narrowed by the optional constraint that
	 * getWhereClause appends as an extra AND term. A result of 0 means nothing is pending; -1
	 * means the query failed, so callers must check for -1 before using the value as a size.
	 */
	public static int countDFesForLote(DataSource dataSource, DbConstraint dbConstraint){
		String sql = "SELECT COUNT(*) quant \n" + 
				"  FROM PKGNFE_NFS \n" + 
				"  WHERE STATUS = 'P' \n" + 
				DbConstraint.getWhereClause(dbConstraint, "    AND ", true) + ";";
		ResultSet rs = null;
		try{
			rs = dataSource.readFromDb(sql);
			// COUNT(*) normally yields exactly one row; this guard turns an empty result set into
			// a count of 0 instead of a read past the end.
			if(!rs.next()){ return 0; }
			return rs.getInt("quant");
		}catch(SQLException exception){
			exception.printStackTrace();
			return -1; //Indica erro de execucao de consulta sql.
		}finally{
			try{
				if(rs != null){
					// Only the result set is closed here; an error while closing is swallowed so
					// that it cannot replace the count already returned.
					rs.close();
				}
			}catch(SQLException exceptionRsClosing){ /*Ignora.*/ }
		}
	} //Fim da countDFesForLote(DataSource, DbConstraint)
	
	/**
	 * Same count-or-minus-one contract as countDFesForLote, but over EVENTOS and its STATUS
	 * column, with the count read through the alias quantEventos.
	 */
	public static int countEventosForLote(DataSource dataSource, DbConstraint dbConstraint){
		String sql = "SELECT COUNT(*) quantEventos \n" +
				"  FROM EVENTOS \n" +
				"  WHERE STATUS = 'P' \n" +
				DbConstraint.getWhereClause(dbConstraint, "    AND ", true);
		ResultSet rs = null;
		try{
			rs = dataSource.readFromDb(sql);
			if(!rs.next()){ return 0; }
			return rs.getInt("quantEventos");
		}catch(SQLException exception){
			exception.printStackTrace();
			return -1; //Indica erro de execucao de consulta sql.
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(SQLException exceptionRsClosing){ /*Ignora.*/ }
		}
	} //Fim da countEventosForLote(DataSource, DbConstraint)

	/**
	 * Same count-or-minus-one contract, over CTES, where the pending flag lives in CTESTATUS and
	 * the count is read through the alias quantDes.
	 */
	public static int countCTesForLote(DataSource dataSource, DbConstraint dbConstraint){
		String sql = "SELECT COUNT(*) quantDes \n" + 
				"  FROM CTES \n" + 
				"  WHERE CTESTATUS = 'P' \n" + 
				DbConstraint.getWhereClause(dbConstraint, "    AND ", true) + ";";
		ResultSet rs = null;
		try{
			rs = dataSource.readFromDb(sql);
			if(!rs.next()){ return 0; }
			return rs.getInt("quantDes");
		}catch(SQLException exception){
			exception.printStackTrace();
			return -1; //Indica erro de execucao de consulta sql.
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(SQLException exceptionRsClosing){ /*Ignora.*/ }
		}
	} //Fim da countCTesForLote(DataSource, DbConstraint)
	
	/**
	 * Counts pending rows of the shared NFESEVENTOS table, where the send status is NEStatusEnvio,
	 * and keeps only events tied to a CTe by requiring NECTeID to be set. Returns -1 on an SQL
	 * failure.
	 */
	public static int countEventosCTeForLote(DataSource dataSource, DbConstraint dbConstraint){
		String sql = "SELECT COUNT(*) quantEventos \n" +
				"  FROM NFESEVENTOS \n" +
				"  WHERE NEStatusEnvio = 'P' \n" +
				"    AND NECTeID IS NOT NULL \n" +
				DbConstraint.getWhereClause(dbConstraint, "    AND ", true);
		ResultSet rs = null;
		try{
			rs = dataSource.readFromDb(sql);
			if(!rs.next()){ return 0; }
			return rs.getInt("quantEventos");
		}catch(SQLException exception){
			exception.printStackTrace();
			return -1; //Indica erro de execucao de consulta sql.
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(SQLException exceptionRsClosing){ /*Ignora.*/ }
		}
	} //Fim da countEventosCTeForLote(DataSource, DbConstraint)
	
	/**
	 * Same count-or-minus-one contract, over MDFES with its MDFESTATUS column.
	 */
	public static int countMDFesForLote(DataSource dataSource, DbConstraint dbConstraint){
		String sql = "SELECT COUNT(*) quant \n" + 
				"  FROM MDFES \n" + 
				"  WHERE MDFESTATUS = 'P' \n" + 
				DbConstraint.getWhereClause(dbConstraint, "    AND ", true) + ";";
		ResultSet rs = null;
		try{
			rs = dataSource.readFromDb(sql);
			if(!rs.next()){ return 0; }
			return rs.getInt("quant");
		}catch(SQLException exception){
			exception.printStackTrace();
			return -1; //Indica erro de execucao de consulta sql.
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(SQLException exceptionRsClosing){ /*Ignora.*/ }
		}
	} //Fim da countMDFesForLote(DataSource, DbConstraint)
	
	/**
	 * Counterpart of countEventosCTeForLote for MDFe events: pending NFESEVENTOS rows whose
	 * NEMDFeID is set. Returns -1 on an SQL failure.
	 */
	public static int countEventosMDFeForLote(DataSource dataSource, DbConstraint dbConstraint){
		String sql = "SELECT COUNT(*) quantEventos \n" +
				"  FROM NFESEVENTOS \n" +
				"  WHERE NEStatusEnvio = 'P' \n" +
				"    AND NEMDFeID IS NOT NULL \n" +
				DbConstraint.getWhereClause(dbConstraint, "    AND ", true);
		ResultSet rs = null;
		try{
			rs = dataSource.readFromDb(sql);
			if(!rs.next()){ return 0; }
			return rs.getInt("quantEventos");
		}catch(SQLException exception){
			exception.printStackTrace();
			return -1; //Indica erro de execucao de consulta sql.
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(SQLException exceptionRsClosing){ /*Ignora.*/ }
		}
	}

	/**
	 * Creates one batch row in NFESLOTES and returns its generated identity. The result is null
	 * when the insert fails or the driver reports no key, so callers must check it before passing
	 * it to an alimentaLote* method.
	 */
	public static Integer getNewLoteFromDb(DataSource dataSource, DbConstraint dbConstraint){
		Integer idLote = null;
		// Without a constraint, the row is created from the table's column defaults only (INSERT
		// ... DEFAULT VALUES).
		String sql = "INSERT NFESLOTES DEFAULT VALUES;";
		if(dbConstraint != null){
			String constraintField = dbConstraint.constraintField;
			String constraintValue = dbConstraint.constraintValue;
			// With a constraint, its column is filled on the new batch row, with the value wrapped
			// in quotes; for example, field X and value 7 give INSERT INTO NFESLOTES (X) VALUES
			// ('7').
			sql = "INSERT INTO NFESLOTES (" + constraintField + ") VALUES ('" + constraintValue + "');";
		}
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = dataSource.createStatement();
			// Asks the driver to report the generated identity so that the new batch id can be
			// read back without a second query.
			stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			rs = stmt.getGeneratedKeys();
			if(rs != null && rs.next()){
				// The first column of the generated-keys row holds the new batch id.
				idLote = rs.getInt(1);
			}
		}catch(SQLException exception){
			exception.printStackTrace();
		}finally{
			try{
				// By JDBC rules, closing the statement also closes its generated-keys result set.
				if(stmt != null){
					stmt.close();
				}
			}catch(SQLException exceptionStmtClosing){ }
		}
		return idLote;
	} // Fim da getNewLoteFromDb(DataSource, DbConstraint)
	
	/**
	 * Builds the NF batch by sending two T-SQL statements in one call. The INSERT...SELECT copies
	 * the first 50 pending NFS rows, in NF_ID order, into LotesItems under loteID. The UPDATE then
	 * marks as 'L' exactly the rows that LotesItems now links to this batch. Returns the count
	 * that executeUpdate reports, or -1 on an SQL failure.
	 */
	public static int alimentaLoteNFs(DataSource dataSource, DbConstraint dbConstraint, Integer loteID){
		String constraintField = "";
		String constraintValue = "";
		if(dbConstraint != null){
			// Each optional part starts with ", " so that it can be appended to both the column
			// list and the select list; the empty defaults leave the statement valid without a
			// constraint.
			constraintField = ", " + dbConstraint.constraintField;
			constraintValue = ", " + dbConstraint.constraintValue;
		}
		// Worked example: loteID 12 with constraint field X and value 7 gives INSERT INTO
		// LotesItems (LtiLOTEID, LtiNFID, X) SELECT TOP 50 12, NF_ID, 7 FROM NFS WHERE NFSTATUS =
		// 'P' ... ORDER BY NF_ID. Here the value is copied as a bare literal, while
		// getNewLoteFromDb quotes it.
		String sql = "INSERT INTO LotesItems (LtiLOTEID, LtiNFID" + constraintField + ") \n" +
				"  SELECT TOP 50 " + loteID + ", NF_ID" + constraintValue + " \n" +
				"    FROM NFS \n" +
				"    WHERE NFSTATUS = 'P' \n" +
				DbConstraint.getWhereClause(dbConstraint, "      AND ", true) +
				"    ORDER BY NF_ID \n" +
				"UPDATE NFS SET NFSTATUS = 'L' \n" +
				"  WHERE NF_ID IN(SELECT LtiNFID FROM LotesItems WHERE LtiLOTEID = " + loteID + ");";
		Statement stmt = null;
		int numeroRegistrosAfetados = 0;
		try{
			stmt = dataSource.createStatement();
			numeroRegistrosAfetados = stmt.executeUpdate(sql);
		}catch(SQLException exception){
			exception.printStackTrace();
			// -1 lets callers tell a failed statement apart from a batch that simply picked up
			// zero items.
			numeroRegistrosAfetados = -1;
		}finally{
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return numeroRegistrosAfetados;
	} //Fim da alimentaLoteNFs(DataSource, DbConstraint, Integer)
	
	/**
	 * Same two-step batching as alimentaLoteNFs, for EVENTOS: up to 50 pending EVENTO_IDs go into
	 * LotesItems.LtiEVENTOID, and the same rows then get STATUS 'L'. Returns the count that
	 * executeUpdate reports, or -1 on failure.
	 */
	public static int alimentaLoteEventos(DataSource dataSource, DbConstraint dbConstraint, Integer loteID){
		String constraintField = "";
		String constraintValue = "";
		if(dbConstraint != null){
			constraintField = ", " + dbConstraint.constraintField;
			constraintValue = ", " + dbConstraint.constraintValue;
		}
		String sql = "INSERT INTO LotesItems (LtiLOTEID, LtiEVENTOID" + constraintField + ") \n" +
				"  SELECT TOP 50 " + loteID + ", EVENTO_ID" + constraintValue + " \n" +
				"    FROM EVENTOS \n" +
				"    WHERE STATUS = 'P' \n" +
				DbConstraint.getWhereClause(dbConstraint, "      AND ", true) +
				"    ORDER BY EVENTO_ID \n" +
				"UPDATE EVENTOS SET STATUS = 'L' \n" +
				"  WHERE EVENTO_ID IN(SELECT LtiEVENTOID FROM LotesItems WHERE LtiLOTEID = " + loteID + ");";
		Statement stmt = null;
		int numeroRegistrosAfetados = 0;
		try{
			stmt = dataSource.createStatement();
			numeroRegistrosAfetados = stmt.executeUpdate(sql);
		}catch(SQLException exception){
			exception.printStackTrace();
			numeroRegistrosAfetados = -1;
		}finally{
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return numeroRegistrosAfetados;
	} //Fim da alimentaLoteEventos(DataSource, DbConstraint, Integer)
	
	/**
	 * Batches CTe events, meaning NFESEVENTOS rows with NECTeID set and NEStatusEnvio 'P'. It
	 * stores their NFESEVENTO_ID in LtiEVENTOID and then flips NEStatusEnvio to 'L' for every
	 * event linked to this batch. Returns -1 on failure.
	 */
	public static int alimentaLoteCTeEventos(DataSource dataSource, DbConstraint dbConstraint, Integer loteID){
		String constraintField = "";
		String constraintValue = "";
		if(dbConstraint != null){
			constraintField = ", " + dbConstraint.constraintField;
			constraintValue = ", " + dbConstraint.constraintValue;
		}
		String sql = "INSERT INTO LotesItems (LtiLOTEID, LtiEVENTOID" + constraintField + ") \n" +
				"  SELECT TOP 50 " + loteID + ", NFESEVENTO_ID" + constraintValue + " \n" +
				"    FROM NFESEVENTOS \n" +
				"    WHERE NEStatusEnvio = 'P' \n" +
				"      AND NECTeID IS NOT NULL\n" +
				DbConstraint.getWhereClause(dbConstraint, "      AND ", true) +
				"    ORDER BY NFESEVENTO_ID \n" +
				"UPDATE NFESEVENTOS SET NEStatusEnvio = 'L' \n" +
				"  WHERE NFESEVENTO_ID IN(SELECT LtiEVENTOID FROM LotesItems WHERE LtiLOTEID = " + loteID + ");";
		Statement stmt = null;
		int numeroRegistrosAfetados = 0;
		try{
			stmt = dataSource.createStatement();
			numeroRegistrosAfetados = stmt.executeUpdate(sql);
		}catch(SQLException exception){
			exception.printStackTrace();
			numeroRegistrosAfetados = -1;
		}finally{
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return numeroRegistrosAfetados;
	}
	
	/**
	 * Same as alimentaLoteCTeEventos, except that the filter NEMDFeID IS NOT NULL picks MDFe
	 * events.
	 */
	public static int alimentaLoteMDFeEventos(DataSource dataSource, DbConstraint dbConstraint, Integer loteID){
		String constraintField = "";
		String constraintValue = "";
		if(dbConstraint != null){
			constraintField = ", " + dbConstraint.constraintField;
			constraintValue = ", " + dbConstraint.constraintValue;
		}
		String sql = "INSERT INTO LotesItems (LtiLOTEID, LtiEVENTOID" + constraintField + ") \n" +
				"  SELECT TOP 50 " + loteID + ", NFESEVENTO_ID" + constraintValue + " \n" +
				"    FROM NFESEVENTOS \n" +
				"    WHERE NEStatusEnvio = 'P' \n" +
				"      AND NEMDFeID IS NOT NULL\n" +
				DbConstraint.getWhereClause(dbConstraint, "      AND ", true) +
				"    ORDER BY NFESEVENTO_ID \n" +
				"UPDATE NFESEVENTOS SET NEStatusEnvio = 'L' \n" +
				"  WHERE NFESEVENTO_ID IN(SELECT LtiEVENTOID FROM LotesItems WHERE LtiLOTEID = " + loteID + ");";
		Statement stmt = null;
		int numeroRegistrosAfetados = 0;
		try{
			stmt = dataSource.createStatement();
			numeroRegistrosAfetados = stmt.executeUpdate(sql);
		}catch(SQLException exception){
			exception.printStackTrace();
			numeroRegistrosAfetados = -1;
		}finally{
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return numeroRegistrosAfetados;
	}
	
	/**
	 * Reads the ids of the next pending NFs, at most 50 in ascending NF_ID order, into a fixed
	 * 50-slot array. Unused slots keep Java's default 0, so with three rows 10, 11 and 15 the
	 * result is [10, 11, 15, 0, ...]; callers must stop at the first 0. Returns null on an SQL
	 * failure.
	 */
	public static int[] scanDFesProntas(DataSource dataSource, DbConstraint dbConstraint){
		String sql = "SELECT TOP 50 NF_ID FROM pkgnfe_NFs WHERE STATUS = 'P'\n";
		sql += DbConstraint.getWhereClause(dbConstraint, "    AND ", true);
		sql += "  ORDER BY NF_ID;";
		ResultSet rs = null;
		// The array length matches TOP 50, which keeps the index inside its bounds.
		int[] nfIDs = new int[50];
		try{
			rs = dataSource.readFromDb(sql);
			int index = 0;
			while(rs.next()){
				nfIDs[index] = rs.getInt("NF_ID");
				++index;
			}
		}catch(SQLException exception){
			exception.printStackTrace();
			return null;
		}finally{
			try{
				if(rs != null) rs.close();
			}catch(SQLException exceptionRsClosing){ /*Ignora.*/ }
		}
		return nfIDs;
	} //Fim do scanDFesProntas(DataSource, DbConstraint)
	
	/**
	 * Counterpart of scanDFesProntas for EVENTOS: at most 15 pending EVENTO_IDs, ordered by NFID
	 * and not by event id, in a 15-slot array padded with 0. Returns null on failure.
	 */
	public static int[] scanEventosProntos(DataSource dataSource, DbConstraint dbConstraint){
		String sql = "SELECT TOP 15 EVENTO_ID FROM EVENTOS WHERE STATUS = 'P'\n";
		sql += DbConstraint.getWhereClause(dbConstraint, "    AND ", true);
		sql += "  ORDER BY NFID;";
		ResultSet rs = null;
		// Sized to match TOP 15 in the query.
		int[] eventoIDs = new int[15];
		try{
			rs = dataSource.readFromDb(sql);
			int index = 0;
			while(rs.next()){
				eventoIDs[index] = rs.getInt("EVENTO_ID");
				++index;
			}
		}catch(SQLException exception){
			exception.printStackTrace();
			return null;
		}finally{
			try{
				if(rs != null) rs.close();
			}catch(SQLException exceptionRsClosing){ /*Ignora.*/ }
		}
		return eventoIDs;
	} //Fim do scanEventosProntos(DataSource, DbConstraint)
	
	/**
	 * Same two-step batching for CTES: up to 50 pending CTE_IDs go into LotesItems.LTICTEID, and
	 * those rows then get CTESTATUS 'L'. Returns the count that executeUpdate reports, or -1 on
	 * failure.
	 */
	public static int alimentaLoteCtes(DataSource dataSource, DbConstraint dbConstraint, Integer loteID){
		String constraintField = "";
		String constraintValue = "";
		if(dbConstraint != null){
			constraintField = ", " + dbConstraint.constraintField;
			constraintValue = ", " + dbConstraint.constraintValue;
		}
		String sql = "INSERT INTO LotesItems (LTILOTEID, LTICTEID" + constraintField + ") \n" +
				"  SELECT TOP 50 " + loteID + ", CTE_ID" + constraintValue + " \n" +
				"    FROM CTES \n" +
				"    WHERE CTESTATUS = 'P' \n" +
				DbConstraint.getWhereClause(dbConstraint, "      AND ", true) +
				"    ORDER BY CTE_ID \n" +
				"UPDATE CTES SET CTESTATUS = 'L' \n" +
				"  WHERE CTE_ID IN(SELECT LTICTeID FROM LotesItems WHERE LTILOTEID = " + loteID + ");";
		Statement stmt = null;
		int numeroRegistrosAfetados = 0;
		try{
			stmt = dataSource.createStatement();
			numeroRegistrosAfetados = stmt.executeUpdate(sql);
		}catch(SQLException exception){
			exception.printStackTrace();
			numeroRegistrosAfetados = -1;
		}finally{
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return numeroRegistrosAfetados;
	} //Fim da alimentaLoteCtes(DataSource, DbConstraint, Integer)
	
	/**
	 * Same two-step batching for MDFES: up to 50 pending MDFE_IDs go into LotesItems.LTIMDFEID,
	 * and those rows then get MDFESTATUS 'L'. Returns -1 on failure.
	 */
	public static int alimentaLoteMDFes(DataSource dataSource, DbConstraint dbConstraint, Integer loteID){
		String constraintField = "";
		String constraintValue = "";
		if(dbConstraint != null){
			constraintField = ", " + dbConstraint.constraintField;
			constraintValue = ", " + dbConstraint.constraintValue;
		}
		String sql = "INSERT INTO LotesItems (LTILOTEID, LTIMDFEID" + constraintField + ") \n" +
				"  SELECT TOP 50 " + loteID + ", MDFE_ID" + constraintValue + " \n" +
				"    FROM MDFES \n" +
				"    WHERE MDFESTATUS = 'P' \n" +
				DbConstraint.getWhereClause(dbConstraint, "      AND ", true) +
				"    ORDER BY MDFE_ID \n" +
				"UPDATE MDFES SET MDFESTATUS = 'L' \n" +
				"  WHERE MDFE_ID IN(SELECT LTIMDFeID FROM LotesItems WHERE LTILOTEID = " + loteID + ");";
		Statement stmt = null;
		int numeroRegistrosAfetados = 0;
		try{
			stmt = dataSource.createStatement();
			numeroRegistrosAfetados = stmt.executeUpdate(sql);
		}catch(SQLException exception){
			exception.printStackTrace();
			numeroRegistrosAfetados = -1;
		}finally{
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return numeroRegistrosAfetados;
	} //Fim da alimentaLoteMDFes(DataSource, DbConstraint, Integer)
	
	/**
	 * Checks only for a null note: a null input yields a list with one ERROR event, and any other
	 * input yields an empty list. An empty result therefore means that no problem was found.
	 */
	public static ArrayList<ValidationEvent> validateDFe(TNFe nfe){
		final ArrayList<ValidationEvent> validationEvents = new ArrayList<>();
		if(nfe == null){
			String message = "A nota para validação está vazia!";
			ValidationEvent validationEvent = new ValidationEventImpl(ValidationEvent.ERROR, 
					message, null);
			validationEvents.add(validationEvent);
		}
		return validationEvents;
	} //Fim da validateDFe(TNFe)
	
	/**
	 * Same null-only check for a generic event, reported as a single ERROR event.
	 */
	public static ArrayList<ValidationEvent> validateEvento(TEvento evento){
		final ArrayList<ValidationEvent> validationEvents = new ArrayList<>();
		if(evento == null){
			String message = "O evento pra validação vazio!";
			ValidationEvent validationEvent = new ValidationEventImpl(ValidationEvent.ERROR, 
					message, null);
			validationEvents.add(validationEvent);
		}
		return validationEvents;
	}
	
	/**
	 * Same null-only check, for the CTe event type from the cte package.
	 */
	public static ArrayList<ValidationEvent> validateCTeEvento(br.inf.portalfiscal.cte.TEvento evento){
		final ArrayList<ValidationEvent> validationEvents = new ArrayList<>();
		if(evento == null){
			String message = "O evento pra validação vazio!";
			ValidationEvent validationEvent = new ValidationEventImpl(ValidationEvent.ERROR, 
					message, null);
			validationEvents.add(validationEvent);
		}
		return validationEvents;
	}
	
	/**
	 * Same null-only check, for the MDFe event type from the mdfe package.
	 */
	public static ArrayList<ValidationEvent> validateMDFeEvento(br.inf.portalfiscal.mdfe.TEvento evento){
		final ArrayList<ValidationEvent> validationEvents = new ArrayList<>();
		if(evento == null){
			String message = "O evento pra validação vazio!";
			ValidationEvent validationEvent = new ValidationEventImpl(ValidationEvent.ERROR, 
					message, null);
			validationEvents.add(validationEvent);
		}
		return validationEvents;
	}
	
	/**
	 * Same null-only check for a CTe.
	 */
	public static ArrayList<ValidationEvent> validateCte(TCTe cte){
		final ArrayList<ValidationEvent> validationEvents = new ArrayList<>();
		if(cte == null){
			String message = "O CTe para validação está vazio!";
			ValidationEvent validationEvent = new ValidationEventImpl(ValidationEvent.ERROR, 
					message, null);
			validationEvents.add(validationEvent);
		}
		return validationEvents;
	} //Fim da validateCte(TCTe)
	
	/**
	 * Schema-validates nodeRde by unmarshalling it and collecting the validation events that the
	 * unmarshaller reports. The unmarshalled object is discarded; only the events matter. The
	 * handler stays installed on the given Unmarshaller after the call and replaces any handler
	 * set before. If unmarshalling throws JAXBException, the trace is printed and the events
	 * collected up to that point are returned.
	 */
	public static ArrayList<ValidationEvent> validateDocumentRde(Unmarshaller unmarshallerRde, Node nodeRde){
		final ArrayList<ValidationEvent> validationEvents = new ArrayList<>();
		try {
			unmarshallerRde.setEventHandler( new ValidationEventHandler() {
				@Override
				public boolean handleEvent(ValidationEvent event) {
					String message = event.getMessage();
					// Events whose message starts with one of these three schema-validation codes
					// are dropped and do not appear in the returned list.
					if(message.startsWith("cvc-complex-type.3.2.2")){ return true; }
					if(message.startsWith("cvc-complex-type.2.4.a")){ return true; }
					if(message.startsWith("cvc-complex-type.2.4.b")){ return true; }
					validationEvents.add(event);
					// Returning true tells JAXB to continue after each event, so a single pass
					// gathers every problem instead of stopping at the first.
					return true;
				}
			});
			unmarshallerRde.unmarshal(nodeRde);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return validationEvents;
	} //Fim da validateDocumentRde(Unmarshaller, Node)
	
	/**
	 * Gives element and all its descendant elements the same namespace prefix, depth first; text,
	 * comment and other non-element children are skipped. Under DOM rules, setPrefix raises
	 * NAMESPACE_ERR on a node that has no namespace URI, so the tree must be built
	 * namespace-aware.
	 */
	public static void setPrefixRecursive(Element element, String nsPrefix){
		element.setPrefix(nsPrefix);
		NodeList childNodes = element.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); ++i){
			Node nodei = childNodes.item(i);
			if(!(nodei instanceof Element)) continue;
			setPrefixRecursive((Element)nodei, nsPrefix);
		}
	} //Fim da setPrefixRecursive(Element, String)
	
	/**
	 * Signs the element whose ID is id with an enveloped XML signature: inclusive C14N, RSA-SHA1,
	 * a SHA-1 digest, and the signer's X.509 certificate in KeyInfo. The Signature element is
	 * appended as a child of element. For the "#id" reference to resolve, the attribute carrying
	 * id must be registered as an XML ID in the DOM, for example through setIdAttribute; otherwise
	 * sign throws.
	 */
	public static void signDocument(UtilSecurity.CertificateAndPrivateKey certificateAndPrivateKey, Element element, 
			String id) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, 
			MarshalException, XMLSignatureException, InstantiationException, IllegalAccessException, 
			ClassNotFoundException{
		
		// "DOM" picks the DOM-based provider, which lets the signature be built over and inserted
		// into the existing org.w3c.dom tree.
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM");
		
		/*Define a canonicalizacao do XML enviado.*/
		CanonicalizationMethod canonicalizationMethod = 
				xmlSignatureFactory.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE, 
				(C14NMethodParameterSpec) null);
		
		/*Define o algoritimo de assinatura.*/
		SignatureMethod signatureMethod = xmlSignatureFactory
				.newSignatureMethod(
				SignatureMethod.RSA_SHA1, 
				null);
		
		/*Define o metodo de digestao a ser usado no hashing*/
		DigestMethod digestMethod = xmlSignatureFactory.newDigestMethod(
				DigestMethod.SHA1, 
				null);

		/*Define as formas de tranformar o XML antes da assinatura.*/
		List<Transform> transforms = getTransforms(xmlSignatureFactory);
		
		/*Adiciona a parte que será assinada*/
		Reference reference = xmlSignatureFactory.newReference(
				"#".concat(id), 
				digestMethod, 
				transforms, 
				null, 
				null);
		
		/*Configura a janela de assinatura*/
		SignedInfo signedInfo = xmlSignatureFactory.newSignedInfo(
				canonicalizationMethod, 
				signatureMethod,
				Collections.singletonList(reference));

		//Recuperando a factory dos nodos KeyInfo
		KeyInfoFactory kif = xmlSignatureFactory.getKeyInfoFactory();
		
		// The certificate goes into KeyInfo so that a receiver can check the signature without
		// obtaining the public key separately.
		X509Certificate certificate = certificateAndPrivateKey.certificate;
		
		// X509Data takes a list of content objects; here it holds only the signing certificate,
		// with no chain or issuer details.
		List<Object> x509Content = new ArrayList<Object>();
        x509Content.add(certificate);
        X509Data x509Data = kif.newX509Data(x509Content);
        KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(x509Data));
		
		
		/*Cria uma nova Assinatura*/
		XMLSignature signature = xmlSignatureFactory.newXMLSignature(signedInfo, keyInfo);
		
		// The private key signs, and element is the parent under which the generated Signature
		// element is appended as the last child.
		DOMSignContext domSignContext = new DOMSignContext(certificateAndPrivateKey.privateKey, element);
		
		/*Assinatura*/
		signature.sign(domSignContext);
	} //Fim da signDocument(CertificateAndPrivateKey, Element, String)
	
	/**
	 * Retorna uma lista de transformacoes para assinatura.
	 * 
	 * @param xmlSignatureFactory
	 */
	private static List<Transform> getTransforms(XMLSignatureFactory xmlSignatureFactory){
		/*Tranformacao de assinatura.*/
		Transform envelopedTransform = null;
		Transform c14NTransform = null;
		try{
			// The enveloped transform removes the Signature element from the digest input; this
			// lets the signature sit inside the signed element without invalidating its own
			// digest. It must come before canonicalization.
			envelopedTransform = xmlSignatureFactory.newTransform(CanonicalizationMethod.ENVELOPED, (TransformParameterSpec) null);
			c14NTransform = xmlSignatureFactory.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
			// If either algorithm is unavailable, the exception is only printed and the matching
			// slot in the returned list holds null.
			e.printStackTrace();
		}
		/*Coloca as transformacoes de assinatura dentro de uma lista.*/
		List<Transform> transforms = new ArrayList<>(2);
		// The order of this list is the order in which a verifier applies the transforms:
		// enveloped first, then inclusive C14N.
		transforms.add(envelopedTransform);
		transforms.add(c14NTransform);
		
		return transforms;
	} //Fim da getTransforms(XMLSignatureFactory)
	
	/**
	 * Recupera o nó da tag Signature de um documento XML.
	 */
	public static SignatureType getSignatureType(Document document){
		// getElementsByTagName matches the qualified tag name, so only an unprefixed "Signature"
		// matches; the first one in document order is used.
		NodeList signatureNodeList = document.getElementsByTagName("Signature");
		// If the document has no Signature, item(0) returns null and that null is passed to the
		// binding call.
		Element signatureElement = (Element) signatureNodeList.item(0);
		return Uteis.getDocumentASObject(SignatureType.class, signatureElement); 
	} //Fim da getSignatureType(Document)
	
	/**
	 * Serializes any DOM node to UTF-8 XML bytes with an identity Transformer. No
	 * OMIT_XML_DECLARATION is set, so the output begins with an XML declaration.
	 */
	public static byte[] documentToByteArray(Node node){
		DOMSource domSource = new DOMSource(node);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		StreamResult streamResult = new StreamResult(byteArrayOutputStream);
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try{
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		}catch(TransformerConfigurationException configExc){} //Ignora.
		try{
			// On a TransformerException the trace is printed and whatever reached the buffer is
			// returned, possibly an empty array.
			transformer.transform(domSource, streamResult);
		}catch(TransformerException exc){
			exc.printStackTrace();
		}
		return byteArrayOutputStream.toByteArray();
	} //Fim da documentToByteArray(Node)
	
	public static SOAPMessage callSoapWebService(String soapEndpointUrl, byte[] soapRequest, 
			boolean debugSoapRequest, boolean debugSoapResponse, String outputDirectory){
		if(debugSoapRequest){
			System.out.println();
			System.out.println("Enviando Soap request!");
			System.out.println("soapEndpointUrl: " + soapEndpointUrl);
			System.out.println();
			System.out.println("SOAP Request");
			// new String(byte[]) decodes with the platform default charset, so non-ASCII
			// characters in this debug print can show up differently from the UTF-8 that is sent.
			System.out.println(new String(soapRequest));
			System.out.println();
		}
		
		if(soapRequest != null){
			File soapRequestDirectory = new File(outputDirectory);
			// mkdir creates only the last path component; a missing parent directory makes it
			// fail, and the file write below then reports an IOException.
			if(!soapRequestDirectory.exists()){ soapRequestDirectory.mkdir(); }
			FileOutputStream fileOutputStream = null;
			try{
				// The fixed name means that only the latest request is kept on disk.
				File outputFile = new File(outputDirectory + "/lastSoapRequest.xml");
				fileOutputStream = new FileOutputStream(outputFile);
				fileOutputStream.write(soapRequest);
			}catch(IOException ioExc){
				ioExc.printStackTrace();
			}finally{
				try{
					if(fileOutputStream != null) fileOutputStream.close();
				}catch(IOException exc){ /*Ignora.*/ }
			}
		}
		
		URL url = null;
		try{
			url = new URL(soapEndpointUrl);
		}catch(MalformedURLException muExc){
			muExc.printStackTrace();
		}
		HttpsURLConnection httpsUrlConnection = null;
		try{
			httpsUrlConnection = (HttpsURLConnection) url.openConnection();
		}catch(IOException ioExc){
			ioExc.printStackTrace();
		}
		
		DataOutputStream dataOutputStream = null;
		try{
			httpsUrlConnection.setRequestMethod("POST");
			httpsUrlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// application/soap+xml is the SOAP 1.2 media type, and the charset declares the
			// encoding the body bytes are expected to use.
			httpsUrlConnection.setRequestProperty("Content-Type", "application/soap+xml; charset=UTF-8");
			// setDoOutput(true) has to be set before getOutputStream, or the connection refuses to
			// send a body.
			httpsUrlConnection.setDoOutput(true);
			dataOutputStream = new DataOutputStream(httpsUrlConnection.getOutputStream());
			dataOutputStream.write(soapRequest);
		}catch(IOException exc){
			exc.printStackTrace();
			// If the request cannot be written, nothing is read back and the caller gets null.
			return null;
		}finally{
			try{
				if(dataOutputStream != null){
					// Closing the output stream completes the request body before the response is
					// requested.
					dataOutputStream.flush();
					dataOutputStream.close();
				}
			}catch(IOException exc){ /*Ignora.*/ }
		}
		
		BufferedReader bufferedReader = null;
		SOAPMessage soapResponse = null;
		int responseCode = -1;
		try {
			// getResponseCode sends the request and reads the status line; if that throws,
			// responseCode stays -1, so the else branch below raises the RuntimeException.
			responseCode = httpsUrlConnection.getResponseCode();
		} catch (IOException e) {
			/*Ignora.*/
		}
		try{
			if(responseCode == HttpsURLConnection.HTTP_OK){
				// Only a 200 response is parsed; any other status is reported with the request
				// text through the RuntimeException.
				InputStream inputStream = httpsUrlConnection.getInputStream();
				if(debugSoapResponse){
					System.out.println();
					System.out.println("SOAP Response");
					// The response stream can be read only once, so for debugging it is copied to
					// text and then wrapped again as a ByteArrayInputStream for the parser.
					String soapMessageAsText = Uteis.toStringBuffer(inputStream).toString();
					System.out.println(soapMessageAsText);
					inputStream = new ByteArrayInputStream(soapMessageAsText.getBytes());
					System.out.println();
				}
				// "SOAP 1.2 Protocol" selects the SOAP 1.2 factory, matching the content type
				// sent; null MIME headers make the parser rely on the body alone.
				soapResponse = MessageFactory.newInstance("SOAP 1.2 Protocol").createMessage(null, inputStream);
			}else{
				String responseStatus = httpsUrlConnection.getResponseMessage();
				String message = "O servidor recusou a requisiÃ§Ã£o com o cÃ³digo: "; 
						message += responseStatus + "(" + responseCode + ") \n";
				message += "\tURL: " + httpsUrlConnection.getURL() + "\n";
				message += "SOAP Request \n";
				message += new String(soapRequest);
				// RuntimeException is caught by neither catch clause below, so after the finally
				// block disconnects, it propagates to the caller.
				throw new RuntimeException(message);
			}
		}catch(IOException exc){
			exc.printStackTrace();
		} catch (SOAPException e) {
			e.printStackTrace();
		}finally{
			// Runs on every path out of the try, including the thrown RuntimeException, so the
			// HTTPS connection is released each time.
			httpsUrlConnection.disconnect();
			try{
				if(bufferedReader != null) bufferedReader.close();
			}catch(IOException exc){ /*Ignora.*/ }
		}
		// Without a parsed response there is nothing to save, and null is returned.
		if(soapResponse == null){ return null; }
		
		File soapResponseDirectory = new File(outputDirectory);
		if(!soapResponseDirectory.exists()){ soapResponseDirectory.mkdir(); }
		FileOutputStream fileOutputStream = null;
		try{
			File outputFile = new File(outputDirectory + "/lastSoapResponse.xml");
			fileOutputStream = new FileOutputStream(outputFile);
			// writeTo serializes the parsed SOAPMessage again, so the saved file shows the message
			// model and not necessarily the exact bytes received.
			soapResponse.writeTo(fileOutputStream);
		}catch(IOException ioExc){
			ioExc.printStackTrace();
		}catch(SOAPException soapExc){
			soapExc.printStackTrace();
		}finally{
			try{
				if(fileOutputStream != null) fileOutputStream.close();
			}catch(IOException exc){ /*Ignora.*/ }
		}
		return soapResponse;
	} //Fim da callSoapWebService(String, byte[], boolean, boolean, String)
	
	/**
	 * Loads one batch row from NFesLOTES into a new Lote that carries loteID. If no row matches
	 * the id and constraint, the Lote is returned with only its id set; on an SQL failure the
	 * result is null. If several rows match, the loop leaves the values of the last one.
	 */
	public static Lote readLote(int loteID, DataSource dataSource, DbConstraint dbConstraint){
		String clausulaWhere = DbConstraint.getWhereClause(dbConstraint, " AND ", false);
		String sql = "SELECT NltSTATUS, NltnRec, NltdhRecbto, NltCStat, NltTpAmb FROM NFesLOTES \n" +
				"  WHERE NFesLOTE_ID = " + loteID + clausulaWhere + ";";
		Lote lote = new Lote(loteID);
		ResultSet rs = null;
		try{
			rs = dataSource.readFromDb(sql);
			while(rs.next()){
				lote.tpAmb = rs.getString("NltTpAmb");
				String cStat = rs.getString("NltCStat");
				// NltCStat is read as text and parsed, so SQL NULL becomes a null cStat, and a
				// stored "104" becomes 104.
				lote.cStat = cStat == null ? null : Integer.parseInt(cStat);
				lote.dhRecbto = rs.getDate("NltdhRecbto");
				lote.nRec = rs.getString("NltnRec");
				String loteStatusCod = rs.getString("NltSTATUS");
				// Only a status code of exactly one character is mapped through
				// LoteStatus.getLoteStatus; anything else leaves loteStatus unchanged.
				if(loteStatusCod != null && loteStatusCod.length() == 1){
					lote.loteStatus = LoteStatus.getLoteStatus(
							loteStatusCod.charAt(0));
				}
			}
		}catch(SQLException exception){
			exception.printStackTrace();
			return null;
		}finally{
			try{
				if(rs != null) rs.close();
			}catch(SQLException exceptionRsClosing){ /*Ignora.*/ }
		}
		return lote;
	} //Fim da readLote(int, DataSource, DbConstraint)
	
	/**
	 * Loads the status, protocol number, receipt time, cStat and access key of one NF into a
	 * DFeResult that has no TNFe attached. If no row matches, the result keeps its defaults; on an
	 * SQL failure it is null.
	 */
	public static DFeResult readNFeResult(int nfeID, DataSource dataSource, DbConstraint dbConstraint){
		String clausulaWhere = DbConstraint.getWhereClause(dbConstraint, " AND ", false);
		String sql = "SELECT chNFe, STATUS, nProt, dhRecbto, cStat FROM pkgnfe_NFs \n" +
				"  WHERE NF_ID = " + nfeID + clausulaWhere + ";";
		DFeResult nfeResult = new DFeResult(nfeID, (TNFe) null);
		ResultSet rs = null;
		try{
			rs = dataSource.readFromDb(sql);
			while(rs.next()){
				String dfeStatusCod = rs.getString("STATUS");
				if(dfeStatusCod != null && dfeStatusCod.length() == 1){
					nfeResult.dfeStatus = 
							DFeStatus.getDFeStatus(dfeStatusCod.charAt(0));
				}
				nfeResult.nProt = rs.getString("nProt");
				nfeResult.dhRecbto = rs.getDate("dhRecbto");
				// getObject with Integer.class returns null for SQL NULL, whereas getInt would
				// return 0.
				nfeResult.cStat = rs.getObject("cStat", Integer.class);
				nfeResult.chaveAcesso = rs.getString("chNFe");
			}
		}catch(SQLException exception){
			exception.printStackTrace();
			return null;
		}finally{
			try{
				if(rs != null) rs.close();
			}catch(SQLException exceptionRsClosing){ /*Ignora.*/ }
		}
		return nfeResult;
	}
	
	/**
	 * Records the reply to an NF batch submission. Lote cStat 103 makes the batch Enviado, any
	 * other non-null code makes it Recusado, and null leaves the status column out of the update.
	 * After the batch row is saved, every NF in dfeResultByNFeId that is still 'V' in the database
	 * becomes 'E'. Returns false if the batch update fails or no NF row changes.
	 */
	public static boolean saveRetEnviLoteNFe(DataSource dataSource, DbConstraint dbConstraint, Lote lote){
		/*Atualiza o cod. e a mensagem do lote de acordo com a resposta do fisco.*/
		Integer cStat = lote.cStat;
		if(cStat == null){
			lote.loteStatus = null;
		}else if(cStat == 103){
			lote.loteStatus = LoteStatus.Enviado;
		}else{
			lote.loteStatus = LoteStatus.Recusado;
		}
		boolean sucesso = DFeUtils.updateLoteStatus(dataSource, dbConstraint, lote);
		if(!sucesso){ return false; }
		// With no NFs attached, the batch row alone is updated and the call counts as successful.
		if(lote.dfeResultByNFeId == null || lote.dfeResultByNFeId.size() == 0){ return true; }
		PreparedStatement pstmt = null;
		try{
			String nfeIDs = Arrays.toString(lote.dfeResultByNFeId.keySet().toArray(new Integer[] {}));
			// Arrays.toString renders the keys as "[5, 9]"; swapping the brackets gives "(5, 9)",
			// which is used directly as the SQL IN list.
			nfeIDs = nfeIDs.replace("[", "(").replace("]", ")");
			String comandoUpdateDesLote = "UPDATE PKGNFE_NFS SET STATUS = 'E' WHERE STATUS = 'V'" + 
					DbConstraint.getWhereClause(dbConstraint, " AND ", false) +
					" AND NF_ID IN" + nfeIDs + ";";
			// The statement has no placeholders; the ids and constraint are part of the SQL text.
			pstmt = dataSource.getConnection().prepareStatement(comandoUpdateDesLote);
			int countDeResult = pstmt.executeUpdate();
			// Zero changed rows is treated as failure; otherwise every DFeResult in the map
			// becomes Enviado in memory, including NFs whose row was not 'V' and so did not
			// change.
			if(countDeResult == 0){ return false; }else{
				for(int nfeID : lote.dfeResultByNFeId.keySet()){
					DFeResult nfeResult = lote.dfeResultByNFeId.get(nfeID);
					nfeResult.dfeStatus = DFeStatus.Enviado;
				}
				return true;
			}
		}catch(SQLException exc){
			exc.printStackTrace();
			return false;
		}finally{
			try{
				if(pstmt != null) pstmt.close();
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
	}
	
	/**
	 * Records the reply to a batch receipt query. Codes 103, 104 and 105 map to Enviado,
	 * Processado and Processando; anything else maps to Recusado. The batch row is saved first.
	 * Protocols are applied only when the batch code is 104, so false means either that the update
	 * failed or that the batch is not yet processed; lote.loteStatus tells the two apart.
	 */
	public static boolean saveRetConsReciNFe(DataSource dataSource, DbConstraint dbConstraint, Lote lote){
		/*Atualiza o cod. e a mensagem do lote de acordo com a resposta do fisco.*/
		Integer cStatLote = lote.cStat;
		if(cStatLote == null){
			lote.loteStatus = null;
		}else if(cStatLote == 103){
			lote.loteStatus = LoteStatus.Enviado;
		}else if(cStatLote == 104){ //Processado.
			lote.loteStatus = LoteStatus.Processado;
		}else if(cStatLote == 105){ //Em processamento.
			lote.loteStatus = LoteStatus.Processando;
		}else{
			lote.loteStatus = LoteStatus.Recusado;
		}
		boolean sucesso = updateLoteStatus(dataSource, dbConstraint, lote);
		if(!sucesso){ return false; }
		if(cStatLote != 104){ return false; }
		for(TProtNFe protNFe : lote.protNFes){
			TProtNFe.InfProt infProt = protNFe.getInfProt();
			// The protocol's own cStat decides each NF's outcome: 100 or 150 becomes Confirmado,
			// 301 Denegado, and anything else Recusado.
			Integer cStat = Integer.parseInt(infProt.getCStat());
			String strChave = infProt.getChNFe();
			Chave chave = null;
			try {
				chave = new Chave(strChave);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			// The NF row id is taken from the access key through Chave.getCodigoId, not from the
			// batch map, so the protocol is applied even when the map is empty.
			int nfID = Integer.parseInt(chave.getCodigoId());
			DFeResult dfeResult = null;
			if(lote.dfeResultByNFeId != null && !lote.dfeResultByNFeId.isEmpty()){
				// When the Lote carries results, the existing DFeResult for this id is reused, so
				// the caller's object sees the new status.
				dfeResult = lote.dfeResultByNFeId.get(nfID);
			}else{
				dfeResult = new DFeResult(nfID, (TNFe) null);
			}
			// The protocol data is copied onto the result before the status is chosen; the print
			// and the database write below use the fields this call fills.
			dfeResult.setInfProt(protNFe.getInfProt());
			if(cStat == 100 || cStat == 150){
				dfeResult.dfeStatus = DFeStatus.Confirmado;
			}else if(cStat == 301){
				dfeResult.dfeStatus = DFeStatus.Denegado;
			}else{
				dfeResult.dfeStatus = DFeStatus.Recusado;
			}
			System.out.println(dfeResult.cStat + " - " + dfeResult.xMotivo);
			// Each NF is written separately; the boolean result of updateNFStatus is not checked,
			// so one failed row does not stop the loop.
			updateNFStatus(dfeResult, dataSource, dbConstraint);
		}
		return true;
	}
	
	/**
	 * Records the reply to an event batch. Batch cStat 128 makes it Processado, and any other code
	 * makes it Recusado. After the batch row is saved, each returned event becomes Confirmado when
	 * its own cStat is 135 and Recusado otherwise, and is written with updateEventoStatus. Returns
	 * false only when the batch update fails.
	 */
	public static boolean saveRetEnvEvento(DataSource dataSource, DbConstraint dbConstraint, Lote lote){
		/*Atualiza o cod. e a mensagem do lote de acordo com a resposta do fisco.*/
		if(lote.cStat == 128){
			lote.loteStatus = LoteStatus.Processado;
		}else{
			lote.loteStatus = LoteStatus.Recusado;
		}
		boolean sucesso = updateLoteStatus(dataSource, dbConstraint, lote);
		if(!sucesso){ return false; }
		//-- Ajusta os status dos eventos originais --
		for(TRetEvento retEvento : lote.retEventos){
			TRetEvento.InfEvento infEvento = retEvento.getInfEvento();
			Integer cStat = Integer.parseInt(infEvento.getCStat());
			String strChave = infEvento.getChNFe();
			Chave chave = null;
			try {
				chave = new Chave(strChave);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			Integer nfID = Integer.parseInt(chave.getCodigoId());
			EventoManager eventoMng = null;
			if(lote.eventoResultByNFId != null && !lote.eventoResultByNFId.isEmpty()){
				// The lote's event of this NF, type and sequence (the map is keyed by event id).
				for(EventoManager eventoAux : lote.eventoResultByNFId.values()){
					TEvento.InfEvento infAux = eventoAux.eventoNFe.getInfEvento();
					// Access key, event type and sequence number together identify one event; if
					// several entries match, the last one found by the loop is used.
					if(strChave.equals(infAux.getChNFe()) && infEvento.getTpEvento().equals(infAux.getTpEvento())
							&& infEvento.getNSeqEvento().equals(infAux.getNSeqEvento())){ eventoMng = eventoAux; }
				}
			}else{
				// With an empty map, a fresh EventoManager is built from the NF id taken from the
				// access key.
				eventoMng = new EventoManager(nfID, (TEvento) null);
			}
			// The returned event data is copied before the status is chosen, so the printed cStat
			// and xMotivo and the later update reflect the service's answer.
			eventoMng.setInfEvento(infEvento);
			if(cStat == 135){
				eventoMng.eventStatus = EventStatus.Confirmado;
			}else{
				eventoMng.eventStatus = EventStatus.Recusado;
			}
			System.out.println(eventoMng.cStat + " - " + eventoMng.xMotivo);
			updateEventoStatus(eventoMng, dataSource, dbConstraint, lote);
		}
		return true;
	}
	
	/**
	 * Maps the cStat of a number-range voiding reply: 102 becomes Confirmado and anything else
	 * Recusado. The result is written with updateInutStatus, whose outcome is not checked, so this
	 * returns true even when the write fails.
	 */
	public static boolean saveRetInutNFe(DataSource datasource, DbConstraint dbConstraint, Inutilizacao inut){
		if(inut.cStat == 102){
			inut.inutStatus = InutStatus.Confirmado;
		}else{
			inut.inutStatus = InutStatus.Recusado;
		}
		updateInutStatus(inut, datasource, dbConstraint);
		return true;
	}
	
	/**
	 * CTe counterpart of saveRetEnviLoteNFe: batch cStat 103 means Enviado, any other non-null
	 * code means Recusado. The CTES rows in dfeResultByCTeId move from 'V' to 'E' in one UPDATE,
	 * and on success the in-memory results become Enviado.
	 */
	public static boolean saveRetEnviLoteCTe(DataSource dataSource, DbConstraint dbConstraint, Lote lote){
		Integer cStat = lote.cStat;
		if(cStat == null){
			lote.loteStatus = null;
		}else if(cStat == 103){
			lote.loteStatus = LoteStatus.Enviado;
		}else{
			lote.loteStatus = LoteStatus.Recusado;
		}
		boolean sucesso = DFeUtils.updateLoteStatus(dataSource, dbConstraint, lote);
		if(!sucesso){ return false; }
		if(lote.dfeResultByCTeId == null || lote.dfeResultByCTeId.size() == 0){ return true; }
		PreparedStatement pstmt = null;
		try{
			String cteIDs = Arrays.toString(lote.dfeResultByCTeId.keySet().toArray(new Integer[] {}));
			// Same bracket swap as in the NF version: the keys {3, 8} end up as the IN list "(3,
			// 8)".
			cteIDs = cteIDs.replace("[", "(").replace("]", ")");
			String comandoUpdateDesLote = "UPDATE CTES SET CTESTATUS = 'E' WHERE CTESTATUS = 'V'" + 
					DbConstraint.getWhereClause(dbConstraint, " AND ", false) +
					" AND CTE_ID IN" + cteIDs + ";";
			pstmt = dataSource.getConnection().prepareStatement(comandoUpdateDesLote);
			int countDeResult = pstmt.executeUpdate();
			if(countDeResult == 0){ return false; }else{
				for(int cteID : lote.dfeResultByCTeId.keySet()){
					DFeResult cteResult = lote.dfeResultByCTeId.get(cteID);
					cteResult.dfeStatus = DFeStatus.Enviado;
				}
				return true;
			}
		}catch(SQLException exc){
			exc.printStackTrace();
			return false;
		}finally{
			try{
				if(pstmt != null) pstmt.close();
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
	} //Fim da saveRetEnviLoteCTe(DataSource, DbConstraint, Lote)
	
	/**
	 * CTe counterpart of saveRetConsReciNFe, with the same 103/104/105 batch mapping. Protocols
	 * are applied only for 104, and each CTe's own cStat maps 100 or 150 to Confirmado, 301 to
	 * Denegado and other codes to Recusado before updateCTStatus writes the row.
	 */
	public static boolean saveRetConsReciCTe(DataSource dataSource, DbConstraint dbConstraint, Lote lote){
		Integer cStatLote = lote.cStat;
		if(cStatLote == null){
			lote.loteStatus = null;
		}else if(cStatLote == 103){
			lote.loteStatus = LoteStatus.Enviado;
		}else if(cStatLote == 104){ //Processado.
			lote.loteStatus = LoteStatus.Processado;
		}else if(cStatLote == 105){ //Em processamento.
			lote.loteStatus = LoteStatus.Processando;
		}else{
			lote.loteStatus = LoteStatus.Recusado;
		}
		boolean sucesso = updateLoteStatus(dataSource, dbConstraint, lote);
		if(!sucesso){ return false; }
		if(cStatLote != 104){ return false; }
		for(TProtCTe protCTe : lote.protCTes){
			TProtCTe.InfProt infProt = protCTe.getInfProt();
			Integer cStat = Integer.parseInt(infProt.getCStat());
			String strChave = infProt.getChCTe();
			Chave chave = null;
			try {
				chave = new Chave(strChave);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			// The CTES row id comes from the access key through Chave.getCodigoId.
			int cteID = Integer.parseInt(chave.getCodigoId());
			DFeResult dfeResult = null;
			if(lote.dfeResultByCTeId != null && !lote.dfeResultByCTeId.isEmpty()){
				dfeResult = lote.dfeResultByCTeId.get(cteID);
			}else{
				dfeResult = new DFeResult(cteID, (TCTe) null);
			}
			dfeResult.setInfProt(protCTe.getInfProt());
			if(cStat == 100 || cStat == 150){
				dfeResult.dfeStatus = DFeStatus.Confirmado;
			}else if(cStat == 301){
				dfeResult.dfeStatus = DFeStatus.Denegado;
			}else{
				dfeResult.dfeStatus = DFeStatus.Recusado;
			}
			System.out.println(dfeResult.cStat + " - " + dfeResult.xMotivo);
			updateCTStatus(dfeResult, dataSource, dbConstraint);
		}
		return true;
	} //Fim da saveRetConsReciCTe(DataSource, DbConstraint, Lote)
	
	/**
	 * MDFe counterpart of saveRetEnviLoteNFe: batch cStat 103 means Enviado, any other non-null
	 * code means Recusado. The MDFES rows in dfeResultByMDFeId move from 'V' to 'E', and the
	 * in-memory results become Enviado when at least one row changes.
	 */
	public static boolean saveRetEnviLoteMDFe(DataSource dataSource, DbConstraint dbConstraint, Lote lote){
		Integer cStat = lote.cStat;
		if(cStat == null){
			lote.loteStatus = null;
		}else if(cStat == 103){
			lote.loteStatus = LoteStatus.Enviado;
		}else{
			lote.loteStatus = LoteStatus.Recusado;
		}
		boolean sucesso = DFeUtils.updateLoteStatus(dataSource, dbConstraint, lote);
		if(!sucesso){ return false; }
		if(lote.dfeResultByMDFeId == null || lote.dfeResultByMDFeId.size() == 0){ return true; }
		PreparedStatement pstmt = null;
		try{
			String mdfeIDs = Arrays.toString(lote.dfeResultByMDFeId.keySet().toArray(new Integer[] {}));
			mdfeIDs = mdfeIDs.replace("[", "(").replace("]", ")");
			String comandoUpdateDesLote = "UPDATE MDFES SET MDFESTATUS = 'E' WHERE MDFESTATUS = 'V'" + 
					DbConstraint.getWhereClause(dbConstraint, " AND ", false) +
					" AND MDFE_ID IN" + mdfeIDs + ";";
			pstmt = dataSource.getConnection().prepareStatement(comandoUpdateDesLote);
			int countDeResult = pstmt.executeUpdate();
			if(countDeResult == 0){ return false; }else{
				for(int mdfeID : lote.dfeResultByMDFeId.keySet()){
					DFeResult mdfeResult = lote.dfeResultByMDFeId.get(mdfeID);
					mdfeResult.dfeStatus = DFeStatus.Enviado;
				}
				return true;
			}
		}catch(SQLException exc){
			exc.printStackTrace();
			return false;
		}finally{
			try{
				if(pstmt != null) pstmt.close();
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
	} //Fim da saveRetEnviLoteMDFe(DataSource dataSource, DbConstraint dbConstraint, Lote lote)
	
	/**
	 * MDFe counterpart of saveRetConsReciNFe, with the same batch code mapping. Unlike the NF and
	 * CTe versions, it handles one protocol from lote.protMDFe, not a list, and writes it with
	 * updateMDFeStatus.
	 */
	public static boolean saveRetConsReciMDFe(DataSource dataSource, DbConstraint dbConstraint, Lote lote){
		Integer cStatLote = lote.cStat;
		if(cStatLote == null){
			lote.loteStatus = null;
		}else if(cStatLote == 103){
			lote.loteStatus = LoteStatus.Enviado;
		}else if(cStatLote == 104){ //Processado.
			lote.loteStatus = LoteStatus.Processado;
		}else if(cStatLote == 105){ //Em processamento.
			lote.loteStatus = LoteStatus.Processando;
		}else{
			lote.loteStatus = LoteStatus.Recusado;
		}
		boolean sucesso = updateLoteStatus(dataSource, dbConstraint, lote);
		if(!sucesso){ return false; }
		if(cStatLote != 104){ return false; }
		TProtMDFe protMDFe = lote.protMDFe;
		TProtMDFe.InfProt infProt = protMDFe.getInfProt();
		Integer cStat = Integer.parseInt(infProt.getCStat());
		String strChave = infProt.getChMDFe();
		Chave chave = null;
		try{
			chave = new Chave(strChave);
		}catch(Exception exc){
			System.out.println(exc.getMessage());
		}
		int mdfeID = Integer.parseInt(chave.getCodigoId());
		DFeResult dfeResult = null;
		if(lote.dfeResultByMDFeId != null && !lote.dfeResultByMDFeId.isEmpty()){
			dfeResult = lote.dfeResultByMDFeId.get(mdfeID);
		}else{
			dfeResult = new DFeResult(mdfeID, (TMDFe) null);
		}
		dfeResult.setInfProt(protMDFe.getInfProt());
		// 100 or 150 means Confirmado, 301 Denegado, and any other code Recusado, as in the NF and
		// CTe versions.
		if(cStat == 100 || cStat == 150){
			dfeResult.dfeStatus = DFeStatus.Confirmado;
		}else if(cStat == 301){
			dfeResult.dfeStatus = DFeStatus.Denegado;
		}else{
			dfeResult.dfeStatus = DFeStatus.Recusado;
		}
		System.out.println(dfeResult.cStat + " - " + dfeResult.xMotivo);
		updateMDFeStatus(dfeResult, dataSource, dbConstraint);
		return true;
	} //Fim da saveRetConsReciMDFe(DataSource, DbConstraint, Lote)
	
	/**
	 * Writes only the non-null batch fields to NFESLOTES, using a SET list built to match. Each
	 * present field adds "Col = ?, ", and the trailing two characters are cut before the WHERE
	 * clause. Returns true only when at least one row is updated.
	 */
	public static boolean updateLoteStatus(DataSource dataSource, DbConstraint dbConstraint, Lote lote){
		String xMotivo = null;
		String commandUpdateDeLote = "UPDATE NFESLOTES SET ";
		if(lote.loteStatus != null){
			commandUpdateDeLote += "NltStatus = ?, ";
		}
		if(lote.dhRecbto != null){
			commandUpdateDeLote += "NltdhRecbto = ?, ";
		}
		if(lote.cStat != null){
			commandUpdateDeLote += "NltCStat = ?, ";
		}
		if(lote.tpAmb != null){
			commandUpdateDeLote += "NltTpAmb = ?, ";
		}
		if(lote.nRec != null){
			commandUpdateDeLote += "NltnRec = ?, ";
		}
		// NltXMotivo is written only when the column exists in the current database, so the same
		// code runs against schemas with or without it.
		if(dataSource.campoExiste("NFesLotes", "NltXMotivo")){
			xMotivo = lote.xMotivo;
			if(xMotivo != null){
				commandUpdateDeLote += "NltXMotivo = ?, ";
			}
		}
		// Example: with only status and cStat set, "SET NltStatus = ?, NltCStat = ?, " becomes
		// "SET NltStatus = ?, NltCStat = ?". With no field set, the cut removes part of "SET "
		// itself, the statement fails to prepare, and the method returns false.
		commandUpdateDeLote = commandUpdateDeLote.substring(0, commandUpdateDeLote.length() - 2);
		commandUpdateDeLote += "  WHERE NFESLOTE_ID = " + lote.loteId + 
				DbConstraint.getWhereClause(dbConstraint, " AND ", false) + ";";
		PreparedStatement pstmt = null;
		try{
			pstmt = dataSource.getConnection().prepareStatement(commandUpdateDeLote);
			// Placeholders are bound in the same order as the columns were appended; the two
			// if-chains must stay in step, or values land in the wrong columns.
			int i = 1;
			if(lote.loteStatus != null){
				// The status is stored as its single-character code.
				pstmt.setString(i++, lote.loteStatus.cod + "");
			}
			if(lote.dhRecbto != null){
				// Converting to Timestamp keeps the time of day, which a DATE-only binding would
				// lose.
				pstmt.setTimestamp(i++,	new Timestamp(lote.dhRecbto.getTime()));
			}
			if(lote.cStat != null){
				pstmt.setInt(i++, lote.cStat);
			}
			if(lote.tpAmb != null){
				pstmt.setString(i++, lote.tpAmb);
			}
			if(lote.nRec != null){
				pstmt.setString(i++, lote.nRec);
			}
			if(xMotivo != null){
				pstmt.setString(i++, xMotivo);
			}
			int countDeResult = pstmt.executeUpdate();
			// A matched row with no change still counts; zero matched rows falls through to false.
			if(countDeResult != 0){ return true; }
		}catch(SQLException exc){
			exc.printStackTrace();
			return false;
		}finally{
			try{
				if(pstmt != null) pstmt.close();
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return false;
	} //Fim da updateLoteStatus(DataSource, DbConstraint, Lote)
	
	/**
	 * Writes the non-null fields of an NF result to its PKGNFE_NFS row (NF_ID = dfeResult.id),
	 * using the same "Col = ?, " list, trailing-comma cut and ordered binding as updateLoteStatus.
	 * Returns true only when a row is updated.
	 */
	public static boolean updateNFStatus(DFeResult dfeResult, DataSource dataSource, DbConstraint dbConstraint){
		String comandoUpdateDFeStatus = "UPDATE PKGNFE_NFS SET ";
		if(dfeResult.dfeStatus != null){
			comandoUpdateDFeStatus += "STATUS = ?, ";
		}
		if(dfeResult.nProt != null){
			comandoUpdateDFeStatus += "nProt = ?, ";
		}
		if(dfeResult.dhRecbto != null){
			comandoUpdateDFeStatus += "dhRecbto = ?, ";
		}
		if(dfeResult.cStat != null){
			comandoUpdateDFeStatus += "cStat = ?, ";
		}
		if(dfeResult.digVal != null){
			comandoUpdateDFeStatus += "digVal = ?, ";
		}
		if(dfeResult.chaveAcesso != null){
			comandoUpdateDFeStatus += "chNFe = ?, ";
		}
		comandoUpdateDFeStatus = comandoUpdateDFeStatus.substring(0, comandoUpdateDFeStatus.length() - 2);
		comandoUpdateDFeStatus += " WHERE NF_ID = " + dfeResult.id + 
				DbConstraint.getWhereClause(dbConstraint, " AND ", false) + ";";
		PreparedStatement pstmt = null;
		try{
			pstmt = dataSource.getConnection()
					.prepareStatement(comandoUpdateDFeStatus);
			int i = 1;
			if(dfeResult.dfeStatus != null){
				pstmt.setString(i++, dfeResult.dfeStatus.cod + "");
			}
			if(dfeResult.nProt != null){
				pstmt.setString(i++, dfeResult.nProt);
			}
			if(dfeResult.dhRecbto != null){
				pstmt.setTimestamp(i++, new Timestamp(dfeResult.dhRecbto.getTime()));
			}
			if(dfeResult.cStat != null){
				pstmt.setInt(i++, dfeResult.cStat);
			}
			if(dfeResult.digVal != null){
				// The digest bytes are stored as Base64 text; for example, the bytes 01 02 03 are
				// stored as "AQID".
				byte[] dDigValEncoded = Base64.getEncoder().encode(dfeResult.digVal);
				try {
					// Base64 output is pure ASCII, so decoding it as ISO-8859-1 is lossless. Every
					// Java platform is required to support that charset, so the catch below is not
					// reached in practice.
					String digVal = new String(dDigValEncoded, "ISO-8859-1");
					pstmt.setString(i++, digVal);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if(dfeResult.chaveAcesso != null){
				pstmt.setString(i++, dfeResult.chaveAcesso);
			}
			int countDeResult = pstmt.executeUpdate();
			if(countDeResult != 0){ return true; }
		}catch(SQLException exc){
			exc.printStackTrace();
			return false;
		}finally{
			try{
				if(pstmt != null) pstmt.close();
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return false;
	} //Fim da updateNFStatus(DFeResult, DataSource, DbConstraint)
	
	/**
	 * Writes the non-null fields of one event to NFESEVENTOS. eventStatus goes to NEStatusEnvio,
	 * nProt to NEProtocolo, dhRegEvento to NEDataRecebimento and cStat to NEStatus. The target row
	 * is selected by eventoMng.eventoId plus the constraint. Returns true only when a row is
	 * updated.
	 */
	public static boolean updateEventoStatus(EventoManager eventoMng, DataSource dataSource, DbConstraint dbConstraint, Lote lote){
		String comandoUpdateDFeStatus = "UPDATE NFESEVENTOS SET ";
		if(eventoMng.eventStatus != null){
			comandoUpdateDFeStatus += "NEStatusEnvio = ?, ";
		}
		if(eventoMng.nProt != null){
			comandoUpdateDFeStatus += "NEProtocolo = ?, ";
		}
		if(eventoMng.dhRegEvento != null){
			comandoUpdateDFeStatus += "NEDataRecebimento = ?, ";
		}
		if(eventoMng.cStat != null){
			comandoUpdateDFeStatus += "NEStatus = ?, ";
		}
		comandoUpdateDFeStatus = comandoUpdateDFeStatus.substring(0, comandoUpdateDFeStatus.length() - 2);
		// Unlike the other update methods, the row id here is a placeholder; it comes last in the
		// statement.
		comandoUpdateDFeStatus += " WHERE NFesEvento_ID = ?" + 
				DbConstraint.getWhereClause(dbConstraint, " AND ", false) + ";";
		PreparedStatement pstmt = null;
		try{
			pstmt = dataSource.getConnection()
					.prepareStatement(comandoUpdateDFeStatus);
			int i = 1;
			if(eventoMng.eventStatus != null){
				pstmt.setString(i++, eventoMng.eventStatus.cod + "");
			}
			if(eventoMng.nProt != null){
				pstmt.setString(i++, eventoMng.nProt);
			}
			if(eventoMng.dhRegEvento != null){
				pstmt.setTimestamp(i++, new Timestamp(eventoMng.dhRegEvento.getTime()));
			}
			if(eventoMng.cStat != null){
				pstmt.setInt(i++, eventoMng.cStat);
			}
			// Bound after the optional SET values, so its index is one past the last column that
			// was appended.
			pstmt.setObject(i++, eventoMng.eventoId);
			int countDeResult = pstmt.executeUpdate();
			if(countDeResult != 0){ return true; }
		}catch(SQLException exc){
			exc.printStackTrace();
			return false;
		}finally{
			try{
				if(pstmt != null) pstmt.close();
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return false;
	} //Fim da updateEventoStatus(EventoManager, DataSource, DbConstraint, Lote)
	
	/**
	 * Writes the non-null voiding fields (status code, protocol, receipt time, cStat) to the
	 * NFESINUTILIZACAOS row inut.id, with the same list-building and ordered binding as the other
	 * update methods. Returns true only when a row is updated.
	 */
	public static boolean updateInutStatus(Inutilizacao inut, DataSource dataSource, DbConstraint dbConstraint){
		String comandoUpdateDFeStatus = "UPDATE NFESINUTILIZACAOS SET ";
		if(inut.inutStatus != null){
			comandoUpdateDFeStatus += "NINTStatus = ?, ";
		}
		if(inut.nProt != null){
			comandoUpdateDFeStatus += "NINTnProt = ?, ";
		}
		if(inut.dhRecbto != null){
			comandoUpdateDFeStatus += "NINTdhRecbto = ?, ";
		}
		if(inut.cStat != null){
			comandoUpdateDFeStatus += "NINTCStat = ?, ";
		}
		comandoUpdateDFeStatus = comandoUpdateDFeStatus.substring(0, comandoUpdateDFeStatus.length() - 2);
		comandoUpdateDFeStatus += " WHERE NFESINUTILIZACAO_ID = " + inut.id + 
				DbConstraint.getWhereClause(dbConstraint, " AND ", false) + ";";
		PreparedStatement pstmt = null;
		try{
			pstmt = dataSource.getConnection()
					.prepareStatement(comandoUpdateDFeStatus);
			int i = 1;
			if(inut.inutStatus != null){
				pstmt.setString(i++, inut.inutStatus.cod + "");
			}
			if(inut.nProt != null){
				pstmt.setString(i++, inut.nProt);
			}
			if(inut.dhRecbto != null){
				pstmt.setTimestamp(i++, new Timestamp(inut.dhRecbto.getTime()));
			}
			if(inut.cStat != null){
				pstmt.setInt(i++, inut.cStat);
			}
			int countDeResult = pstmt.executeUpdate();
			if(countDeResult != 0){ return true; }
		}catch(SQLException exc){
			exc.printStackTrace();
			return false;
		}finally{
			try{
				if(pstmt != null) pstmt.close();
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return false;
	} //Fim da updateInutStatus(Inutilizacao, DataSource, DbConstraint)
	
	/**
	 * CTe counterpart of updateNFStatus: fills the CTES columns for status, protocol, receipt
	 * time, cStat, Base64 digest and access key from the non-null fields of cteResult, on the row
	 * CTE_ID = cteResult.id.
	 */
	public static boolean updateCTStatus(DFeResult cteResult, DataSource dataSource, DbConstraint dbConstraint){
		String comandoUpdateDFeStatus = "UPDATE CTES SET ";
		if(cteResult.dfeStatus != null){
			comandoUpdateDFeStatus += "CTESTATUS = ?, ";
		}
		if(cteResult.nProt != null){
			comandoUpdateDFeStatus += "CTenProt = ?, ";
		}
		if(cteResult.dhRecbto != null){
			comandoUpdateDFeStatus += "CTedhRecbto = ?, ";
		}
		if(cteResult.cStat != null){
			comandoUpdateDFeStatus += "CTecStat = ?, ";
		}
		if(cteResult.digVal != null){
			comandoUpdateDFeStatus += "CTedigVal = ?, ";
		}
		if(cteResult.chaveAcesso != null){
			comandoUpdateDFeStatus += "CTechCTe = ?, ";
		}
		comandoUpdateDFeStatus = comandoUpdateDFeStatus.substring(0, comandoUpdateDFeStatus.length() - 2);
		comandoUpdateDFeStatus += " WHERE CTE_ID = " + cteResult.id + 
				DbConstraint.getWhereClause(dbConstraint, " AND ", false) + ";";
		PreparedStatement pstmt = null;
		try{
			pstmt = dataSource.getConnection()
					.prepareStatement(comandoUpdateDFeStatus);
			int i = 1;
			if(cteResult.dfeStatus != null){
				pstmt.setString(i++, cteResult.dfeStatus.cod + "");
			}
			if(cteResult.nProt != null){
				pstmt.setString(i++, cteResult.nProt);
			}
			if(cteResult.dhRecbto != null){
				pstmt.setTimestamp(i++, new Timestamp(cteResult.dhRecbto.getTime()));
			}
			if(cteResult.cStat != null){
				pstmt.setInt(i++, cteResult.cStat);
			}
			if(cteResult.digVal != null){
				// Same Base64 text form as in updateNFStatus.
				byte[] dDigValEncoded = Base64.getEncoder().encode(cteResult.digVal);
				try {
					String digVal = new String(dDigValEncoded, "ISO-8859-1");
					pstmt.setString(i++, digVal);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if(cteResult.chaveAcesso != null){
				pstmt.setString(i++, cteResult.chaveAcesso);
			}
			int countDeResult = pstmt.executeUpdate();
			if(countDeResult != 0){ return true; }
		}catch(SQLException exc){
			exc.printStackTrace();
			return false;
		}finally{
			try{
				if(pstmt != null) pstmt.close();
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return false;
	} //Fim da updateCTStatus(DFeResult, DataSource, DbConstraint)
	
	/**
	 * MDFe counterpart of updateNFStatus, with the status, protocol, receipt time, cStat, Base64
	 * digest and access key columns of MDFES. It also writes MDFeXMotivo when that column exists
	 * and xMotivo is set, as updateLoteStatus does for batches.
	 */
	public static boolean updateMDFeStatus(DFeResult mdfeResult, DataSource dataSource, DbConstraint dbConstraint){
		String xMotivo = null;
		String comandoUpdateDFeStatus = "UPDATE MDFES SET ";
		if(mdfeResult.dfeStatus != null){
			comandoUpdateDFeStatus += "MDFESTATUS = ?, ";
		}
		if(mdfeResult.nProt != null){
			comandoUpdateDFeStatus += "MDFenProt = ?, ";
		}
		if(mdfeResult.dhRecbto != null){
			comandoUpdateDFeStatus += "MDFedhRecbto = ?, ";
		}
		if(mdfeResult.cStat != null){
			comandoUpdateDFeStatus += "MDFeCStat = ?, ";
		}
		if(mdfeResult.digVal != null){
			comandoUpdateDFeStatus += "MDFedigVal = ?, ";
		}
		if(mdfeResult.chaveAcesso != null){
			comandoUpdateDFeStatus += "MDFeCMDF = ?, ";
		}
		// Checking that the column exists keeps the statement valid on databases whose MDFES table
		// has no MDFeXMotivo.
		if(dataSource.campoExiste("MDFES", "MDFeXMotivo")){
			xMotivo = mdfeResult.xMotivo;
			if(xMotivo != null){
				comandoUpdateDFeStatus += "MDFeXMotivo = ?, ";
			}
		}
		comandoUpdateDFeStatus = comandoUpdateDFeStatus.substring(0, comandoUpdateDFeStatus.length() - 2);
		comandoUpdateDFeStatus += " WHERE MDFE_ID = " + mdfeResult.id + 
				DbConstraint.getWhereClause(dbConstraint, " AND ", false) + ";";
		PreparedStatement pstmt = null;
		try{
			pstmt = dataSource.getConnection()
					.prepareStatement(comandoUpdateDFeStatus);
			int i = 1;
			if(mdfeResult.dfeStatus != null){
				pstmt.setString(i++, mdfeResult.dfeStatus.cod + "");
			}
			if(mdfeResult.nProt != null){
				pstmt.setString(i++, mdfeResult.nProt);
			}
			if(mdfeResult.dhRecbto != null){
				pstmt.setTimestamp(i++, new Timestamp(mdfeResult.dhRecbto.getTime()));
			}
			if(mdfeResult.cStat != null){
				pstmt.setInt(i++, mdfeResult.cStat);
			}
			if(mdfeResult.digVal != null){
				byte[] dDigValEncoded = Base64.getEncoder().encode(mdfeResult.digVal);
				try {
					String digVal = new String(dDigValEncoded, "ISO-8859-1");
					pstmt.setString(i++, digVal);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if(mdfeResult.chaveAcesso != null){
				pstmt.setString(i++, mdfeResult.chaveAcesso);
			}
			// xMotivo is bound last, matching its place as the last column appended.
			if(xMotivo != null){
				pstmt.setString(i++, xMotivo);
			}
			int countDeResult = pstmt.executeUpdate();
			if(countDeResult != 0){ return true; }
		}catch(SQLException exc){
			exc.printStackTrace();
			return false;
		}finally{
			try{
				if(pstmt != null) pstmt.close();
			}catch(SQLException exceptionStmtClosing){ /*Ignora.*/ }
		}
		return false;
	} //Fim da updateMDFeStatus(DFeResult, DataSource, DbConstraint)
	
	/**
	 * Probes general HTTPS reachability against a well-known public site by delegating to
	 * testUrlConnection.
	 */
	public static boolean testUrlConnectionGoogle(boolean debug){
		String httpsUrl = "https://www.google.com/";
		return DFeUtils.testUrlConnection(httpsUrl, debug);
	}
	
	/**
	 * Returns false when the URL is malformed or the connection object cannot be created.
	 * openConnection does not contact the server, so without debug no request is sent. With debug,
	 * the two print helpers connect and catch their own I/O errors, so those failures never change
	 * the result.
	 */
	public static boolean testUrlConnection(String httpsUrl, boolean debug){
		URL url = null;
		try {
			url = new URL(httpsUrl);
		}catch(MalformedURLException muExc){
			muExc.printStackTrace();
			return false;
		}
		HttpsURLConnection httpsURLConnection = null;
		try{
			httpsURLConnection = (HttpsURLConnection) url.openConnection();
			if(debug){ DFeUtils.printHttpsCert(httpsURLConnection); }
			if(debug){ DFeUtils.printContent(httpsURLConnection); }
			httpsURLConnection.disconnect();
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * getResponseCode makes the connection; then the cipher suite is printed, and for each server
	 * certificate its type, hash code and public-key algorithm and format.
	 * SSLPeerUnverifiedException, raised when the peer has no verified certificates, is caught and
	 * printed.
	 */
	private static void printHttpsCert(HttpsURLConnection httpsUrlConnection){
		if(httpsUrlConnection == null) return;
		try{
			System.out.println("Response Code : " + httpsUrlConnection.getResponseCode());
			System.out.println("Cipher Suite : " + httpsUrlConnection.getCipherSuite());
			System.out.println("\n");
			Certificate[] certs = httpsUrlConnection.getServerCertificates();
			for(Certificate cert : certs){
				System.out.println("Cert Type : " + cert.getType());
				System.out.println("Cert Hash Code : " + cert.hashCode());
				System.out.println("Cert Public Key Algorithm : " + cert.getPublicKey().getAlgorithm());
				System.out.println("Cert Public Key Format : " + cert.getPublicKey().getFormat());
				System.out.println("\n");
			}
		}catch(SSLPeerUnverifiedException sslPE){
			sslPE.printStackTrace();
		}catch(IOException ioExc){
			ioExc.printStackTrace();
		}
	} //Fim da printHttpsCert(HttpsURLConnection)
	
	/**
	 * Prints the response body line by line, decoded with the platform default charset; on an I/O
	 * error the trace is printed.
	 */
	private static void printContent(HttpsURLConnection httpsUrlConnection){
		if(httpsUrlConnection == null) return;
		try{
			System.out.println("****** Content of the URL ********");
			BufferedReader br = new BufferedReader(
					new InputStreamReader(httpsUrlConnection.getInputStream()));
			String input;
			while((input = br.readLine()) != null){
				System.out.println(input);
			}
			// Closing the reader also closes the connection's input stream.
			br.close();
		}catch(IOException ioExc){
			ioExc.printStackTrace();
		}
	} //Fim da printContent(HttpsURLConnection)

}
