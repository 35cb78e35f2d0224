/*
 * Builds the item entries (Det) of an electronic invoice from rows of the pkgnfe_Det table,
 * producing one Det for each row. readDetsFromDb runs the query and creates one factory bound to
 * the open ResultSet and to the invoice's InfNFe. For each row, that factory reads the columns of
 * the current row to build the product, tax and returned-tax sections. Repeatable children such as
 * NVE, DI, DetExport, Rastro and Arma come from other factories, each queried with the row's
 * Det_ID. The ICMS group chosen, and whether an ICMSUFDest group is added, depend on flags read
 * from the InfNFe's ide and dest sections and on the row's CFOP, so those sections must already be
 * set on the InfNFe.
 */
package com.quadelor.factory;

import br.inf.portalfiscal.nfe.ObjectFactory;
import br.inf.portalfiscal.nfe.TIpi;
import br.inf.portalfiscal.nfe.TNFe.InfNFe;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINS;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINSST;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS40;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSST;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMSUFDest;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.II;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ISSQN;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.PIS;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.PISST;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.ImpostoDevol;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.Arma;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.Comb;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.Comb.CIDE;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.Comb.Encerrante;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.DI;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.DetExport;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.Med;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.Rastro;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.VeicProd;
import br.inf.portalfiscal.nfe.TUf;

import com.quadelor.database.DataSource;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances keep no per-row state of their own. Every create method reads whatever row the shared
 * ResultSet cursor points at, so each call must come after next() has positioned the cursor and
 * before the cursor moves again.
 */
public class DetFactory {
	/**
	 * Query template. The caller's condition replaces {{condicao}} as plain text, so it must be a
	 * complete SQL boolean expression. For example, the condition x = 1 produces SELECT * FROM
	 * pkgnfe_Det WHERE x = 1;
	 */
	final static String query = "SELECT * FROM pkgnfe_Det WHERE {{condicao}};";
	/**
	 * Key column. Its value is passed to createDet as id and becomes the "DetID = id" filter given
	 * to every child-list factory in createProd.
	 */
	final static String priKeyName = "Det_ID";
	static final String foreignKeyName = null;	

	/**
	 * Cursor shared by all create methods. When the factory is built by readDetsFromDb, that
	 * method closes the cursor after the loop; the instance itself never closes it.
	 */
	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean debug;
	/**
	 * Invoice whose ide and dest sections drive the partilha decision. This class only reads it,
	 * and the Det objects built here are returned to the caller rather than added to it.
	 */
	final InfNFe infNFe;

	public DetFactory(InfNFe infNFe, ResultSet resultSet, DataSource dataSource, boolean debug) {
		this.infNFe = infNFe;
		this.resultSet = resultSet;
		this.dataSource = dataSource;
		this.debug = debug;
	}
	
	/**
	 * Returns one Det for each matching row, in the order the query yields them, or an empty list
	 * when no row matches. One factory serves all rows because its create methods read the
	 * cursor's current row. An exception from any row or child factory aborts the whole read and
	 * no partial list is returned. The finally block closes the ResultSet on both success and
	 * failure.
	 */
	public static ArrayList<Det> readDetsFromDb(InfNFe infNFe, DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<Det> lista = new ArrayList<Det>();
		// Plain text substitution: condicao is inserted exactly as given, with no quoting or
		// escaping.
		String query = DetFactory.query.replace("{{condicao}}", condicao);
		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);
			DetFactory factory = new DetFactory(infNFe, resultSet, dataSource, debug);
			while (resultSet.next()) {
				int id = resultSet.getInt(priKeyName);
				if (debug) System.out.println("*** Lendo o registro " + id + "da tabela Dets!");
				// createDet and every builder it calls read the current row, so the row must be
				// fully built before the loop calls next() again.
				Det det = factory.createDet(id);
				lista.add(det);
			}		
			return lista;
			
		} catch (SQLException sqlException) {
			// SQLExceptions are rethrown unchanged. Other exceptions pass through without being
			// caught. In every case the finally block still closes the cursor.
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}
	}

	/**
	 * True only when ide.indFinal is exactly "1"; null or any other value gives false. It calls
	 * getIde() without checking for null. isIcmsPartilha calls it only after isInterestadual has
	 * returned true, which requires ide to be present.
	 */
	private boolean isConsumidorfinal() throws SQLException {		
		String indFinal = infNFe.getIde().getIndFinal();		
		if (indFinal != null && indFinal.equals("1"))
			return true;
		return false;
	}	
	
	/**
	 * True only when ide.idDest is exactly "2". A missing ide section counts as not interstate
	 * instead of failing, which lets isIcmsPartilha stop before the other ide reads.
	 */
	private boolean isInterestadual() throws SQLException {
		if (infNFe.getIde() == null)
			return false;
		String idDest = infNFe.getIde().getIdDest();
		if (idDest != null && idDest.equals("2"))
			return true;
		return false;
	}
	
	/**
	 * True only when dest.indIEDest is exactly "9". It calls getDest() directly, and
	 * isIcmsPartilha reaches it only after both ide checks have passed.
	 */
	private boolean isNaoContribuinte() throws SQLException {
		String indIEDest = infNFe.getDest().getIndIEDest();
		if (indIEDest != null && indIEDest.equals("9"))
			return true;
		return false;
	}

	/**
	 * Partilha applies only when all of these hold: the sale is interstate, it is to a final
	 * consumer, the recipient is marked "9", and the row's CFOP is present and not "923". The
	 * checks short-circuit in this order, and the null-ide guard in isInterestadual protects the
	 * next call. Example: idDest "2", indFinal "1", indIEDest "9" and CFOP "6108" give true. The
	 * same flags with CFOP null or "923" give false.
	 */
	private boolean isIcmsPartilha() throws SQLException {
		if (!isInterestadual()) return false;
		if (!isConsumidorfinal()) return false;
		if (!isNaoContribuinte()) return false;
		// The CFOP comes from the current row, so items of the same invoice can differ here even
		// though the three flags above are the same for the whole invoice.
		String cfop = resultSet.getString("prod_CFOP");
		if (cfop != null && !cfop.equals("923"))
			return true;
		return false;	
	}
	
	/**
	 * Assembles one item from the current row: first the item number and additional info, then the
	 * product, the tax block and an optional returned-tax block. The id is used only by createProd
	 * to load child lists; every other value comes from the cursor.
	 */
	public Det createDet(int id) throws SQLException, Exception {
		Det det = new Det();
		
		det.setNItem(resultSet.getString("nItem"));
		
		det.setInfAdProd(resultSet.getString("infAdProd"));
		
		Det.Prod prod = createProd(id);
		det.setProd(prod);

		Det.Imposto imposto = createImposto();
		det.setImposto(imposto);
		
		Det.ImpostoDevol impDevol = createImpostoDevol();
		// createImpostoDevol returns null when neither of its columns has a value, so the element
		// stays unset instead of being emitted empty.
		if (impDevol != null)
			det.setImpostoDevol(impDevol);

		return det;
	}

	/**
	 * Copies the prod_ columns as strings, with no conversion or checking. Repeatable children are
	 * filled by querying their own tables with "DetID = id". The vehicle, medicine and fuel
	 * sub-blocks are each null unless at least one of their own columns is non-null.
	 */
	public Det.Prod createProd(int id) throws SQLException, Exception {
		Prod prod = new Det.Prod();
	
		prod.setCProd(resultSet.getString("prod_cProd"));
		
		prod.setCEAN(resultSet.getString("prod_cEAN"));
		
		prod.setXProd(resultSet.getString("prod_xProd"));
		
		prod.setNCM(resultSet.getString("prod_NCM"));
		
		// Only the NVE result is checked for null. The DI, DetExport, Rastro and Arma results
		// below go straight into addAll, which throws on null, so those factories must return a
		// list, even an empty one.
		List<String> nves = NVEsFactory.readNVEsFromDb(dataSource, "DetID = " + id, debug);
		if (nves != null && !nves.isEmpty())
			prod.getNVE().addAll(nves);
		
		prod.setCEST(resultSet.getString("prod_CEST"));
		
		prod.setIndEscala(resultSet.getString("prod_indEscala"));
		
		prod.setCNPJFab(resultSet.getString("prod_CNPJFab"));
		
		prod.setCBenef(resultSet.getString("prod_cBenef"));
		
		prod.setEXTIPI(resultSet.getString("prod_EXTIPI"));
		
		prod.setCFOP(resultSet.getString("prod_CFOP"));
		
		prod.setUCom(resultSet.getString("prod_uCom"));
		
		prod.setQCom(resultSet.getString("prod_qCom"));
		
		prod.setVUnCom(resultSet.getString("prod_vUnCom"));
		
		prod.setVProd(resultSet.getString("prod_vProd"));
		
		prod.setCEANTrib(resultSet.getString("prod_cEANTrib"));
		
		prod.setUTrib(resultSet.getString("prod_uTrib"));
		
		prod.setQTrib(resultSet.getString("prod_qTrib"));
		
		prod.setVUnTrib(resultSet.getString("prod_vUnTrib"));
		
		prod.setVFrete(resultSet.getString("prod_vFrete"));
		
		prod.setVSeg(resultSet.getString("prod_vSeg"));
		
		prod.setVDesc(resultSet.getString("prod_vDesc"));
		
		prod.setVOutro(resultSet.getString("prod_vOutro"));
		
		prod.setIndTot(resultSet.getString("prod_indTot"));
		
		// Each child factory runs its own query while this row's cursor stays open, so the data
		// source must allow several open result sets at once.
		List<DI> dis = DIsFactory.readDIsFromDb(dataSource, "DetID = " + id, debug);
		prod.getDI().addAll(dis);
		
		List<DetExport> detExports = DetExportacaosFactory.readDetExportacaosFromDb(dataSource, "DetID = " + id, debug);
		prod.getDetExport().addAll(detExports);
		
		prod.setXPed(resultSet.getString("prod_xPed"));
		
		prod.setNItemPed(resultSet.getString("prod_nItemPed"));
		
		prod.setNFCI(resultSet.getString("prod_nFCI"));
		
		List<Rastro> rastros = RastrosFactory.readRastrosFromDb(dataSource, "DetID = " + id, debug);
		prod.getRastro().addAll(rastros);
		
		VeicProd veicProd = createVeicProd();
		prod.setVeicProd(veicProd);
		
		Med med = createMed();
		prod.setMed(med);
		
		List<Arma> armas = ArmasFactory.readArmasFromDb(dataSource, "DetID = " + id, debug);
		prod.getArma().addAll(armas);
		
		Comb comb = createComb();
		prod.setComb(comb);
		
		// This column has no prod_ prefix, unlike the other product columns. It is set only when
		// non-null.
		String nRECOPI = resultSet.getString("nRECOPI");
		if (nRECOPI != null)
			prod.setNRECOPI(nRECOPI);
		
		return prod;
	}
	
	/**
	 * Builds the tax block as an ordered list of JAXB elements in Imposto's mixed content.
	 * Elements are marshalled in the order of the add calls, so a new group must be inserted at
	 * its matching position. Goods rows get ICMS, IPI and II; service rows get IPI and ISSQN. Both
	 * kinds then get PIS, PISST, COFINS, COFINSST and, under partilha, ICMSUFDest. Each group is
	 * added only if its builder returns non-null.
	 */
	public Det.Imposto createImposto() throws SQLException {
		Imposto imposto = new Det.Imposto();
		
		// getBoolean returns a primitive, so this boxed value is never null. A NULL isServico
		// column reads as false, and the row is handled as goods.
		Boolean isServico = resultSet.getBoolean("isServico");
		
		// vTotTrib goes first in the content list and is added only when its column is non-null.
		String vTotTrib = resultSet.getString("vTotTrib");
		if (vTotTrib != null) {
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoVTotTrib(vTotTrib));
		}

		// Goods path: the ICMS group is chosen by createICMS, while IPI and II appear only when
		// their own columns supply values.
		if (isServico == null || !isServico) {
			ICMS icms = createICMS();
			if (icms != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));
			}					

			TIpi ipi = createIPI();
			if (ipi != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIPI(ipi));
			}		

			II ii = createII();
			if (ii != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoII(ii));
			}		
		
		} else {
			if (isServico) {
				TIpi ipi = createIPI();
				if (ipi != null) {
					imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIPI(ipi));
				}		
	
				// Service path: ISSQN replaces ICMS and II, while IPI is still offered under the
				// same rules as for goods.
				ISSQN iss = createISSQN();
				if (iss != null) {
					imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoISSQN(iss));
				}		
				
			}
		}

		PIS pis = createPIS();
		if (pis != null) {
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));
		}		

		PISST pisst = createPISST();
		if (pisst != null) {
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPISST(pisst));
		}		

		COFINS cofins = createCOFINS();
		if (cofins != null) {
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));
		}		
		
		COFINSST cofinsst = createCOFINSST();
		if (cofinsst != null) {
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINSST(cofinsst));
		}		
		
		// createICMSUFDest returns null unless isIcmsPartilha holds, so this group appears only
		// for interstate sales to final consumers whose recipient is marked "9".
		ICMSUFDest icmsUFDest = createICMSUFDest();
		if (icmsUFDest != null) {
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMSUFDest(icmsUFDest));
		}		
		
		return imposto;
	}

	/**
	 * Returns the returned-goods block only when pDevol or vIPIDevol is non-null. The IPI
	 * sub-block is attached either way, so a result built from pDevol alone carries an IPI with a
	 * null vIPIDevol.
	 */
	public Det.ImpostoDevol createImpostoDevol() throws SQLException {
		boolean result = false;
		ImpostoDevol imposto = new ImpostoDevol();
		
		imposto.setPDevol(resultSet.getString("pDevol"));
		// wasNull reports on the column read most recently, so each check must directly follow its
		// own getString. Inserting another read between them would test the wrong column.
		if (!resultSet.wasNull()) result = true;

		ImpostoDevol.IPI ipi = new ImpostoDevol.IPI();
		
		ipi.setVIPIDevol(resultSet.getString("vIPIDevol"));
		if (!resultSet.wasNull()) result = true;
		
		imposto.setIPI(ipi);
		
		return result ? imposto : null;
	}

	/**
	 * Returns the vehicle block if any veic_ column is non-null, otherwise null. A single non-null
	 * column, such as veic_chassi, is enough to emit the block with every other field null.
	 */
	public Prod.VeicProd createVeicProd() throws SQLException {
		boolean result = false;
		VeicProd veicProd = new VeicProd();
		
		veicProd.setTpOp(resultSet.getString("veic_tpOp"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setChassi(resultSet.getString("veic_chassi"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setCCor(resultSet.getString("veic_cCor"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setXCor(resultSet.getString("veic_xCor"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setPot(resultSet.getString("veic_pot"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setCilin(resultSet.getString("veic_cilin"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setPesoL(resultSet.getString("veic_pesoL"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setPesoB(resultSet.getString("veic_pesoB"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setNSerie(resultSet.getString("veic_nSerie"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setTpComb(resultSet.getString("veic_tpComb"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setNMotor(resultSet.getString("veic_nMotor"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setCMT(resultSet.getString("veic_CMT"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setDist(resultSet.getString("veic_dist"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setAnoMod(resultSet.getString("veic_anoMod"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setAnoFab(resultSet.getString("veic_anoFab"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setTpPint(resultSet.getString("veic_tpPint"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setTpVeic(resultSet.getString("veic_tpVeic"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setEspVeic(resultSet.getString("veic_espVeic"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setVIN(resultSet.getString("veic_VIN"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setCondVeic(resultSet.getString("veic_condVeic"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setCMod(resultSet.getString("veic_cMod"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setCCorDENATRAN(resultSet.getString("veic_cCorDENATRAN"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setLota(resultSet.getString("veic_lota"));
		if (!resultSet.wasNull()) result = true;
		
		veicProd.setTpRest(resultSet.getString("veic_tpRest"));
		if (!resultSet.wasNull()) result = true;
		
		return result ? veicProd : null;
	}
	
	/**
	 * Same any-column rule over the three med_ columns: one non-null value produces the block, and
	 * all NULL gives null.
	 */
	public Prod.Med createMed() throws SQLException {
		boolean result = false;		
		Med med = new Med();
		
		med.setCProdANVISA(resultSet.getString("med_cProdANVISA"));
		if (!resultSet.wasNull()) result = true;
		
		med.setXMotivoIsencao(resultSet.getString("med_xMotivoIsencao"));
		if (!resultSet.wasNull()) result = true;
		
		med.setVPMC(resultSet.getString("med_vPMC"));
		if (!resultSet.wasNull()) result = true;
		
		return result ? med : null;
	}
	
	/**
	 * The any-column rule here covers only the comb_ columns this method reads itself. CIDE and
	 * Encerrante are built and attached, but if a row's only values are in cide_ or encerrante_
	 * columns, the method still returns null and those sub-blocks are dropped with it.
	 */
	public Prod.Comb createComb() throws SQLException {
		boolean result = false;
		Comb comb = new Comb();
		
		comb.setCProdANP(resultSet.getString("comb_cProdANP"));
		if (!resultSet.wasNull()) result = true;
		
		comb.setDescANP(resultSet.getString("comb_descANP"));
		if (!resultSet.wasNull()) result = true;
		
		comb.setPGLP(resultSet.getString("comb_pGLP"));
		if (!resultSet.wasNull()) result = true;
		
		comb.setPGNn(resultSet.getString("comb_pGNn"));
		if (!resultSet.wasNull()) result = true;
		
		comb.setPGNi(resultSet.getString("comb_pGNi"));
		if (!resultSet.wasNull()) result = true;
		
		comb.setVPart(resultSet.getString("comb_vPart"));
		if (!resultSet.wasNull()) result = true;
		
		comb.setCODIF(resultSet.getString("comb_CODIF"));
		if (!resultSet.wasNull()) result = true;
		
		comb.setQTemp(resultSet.getString("comb_qTemp"));
		if (!resultSet.wasNull()) result = true;
		
		// The wasNull check below tests comb_UFCons, the last column this method reads from the
		// cursor. The enum conversion receives only the string.
		TUf uf = Uteis.getEnumValue(TUf.class, resultSet.getString("comb_UFCons"));
		if (!resultSet.wasNull()) result = true;
		comb.setUFCons(uf);

		Comb.CIDE cide = createCIDE();
		comb.setCIDE(cide);
		
		Comb.Encerrante encerrante = createEncerrante();
		comb.setEncerrante(encerrante);
		
		return result ? comb : null;
	}
	
	/**
	 * Returns the CIDE sub-block when any cide_ column is non-null, otherwise null, leaving the
	 * fuel block without it.
	 */
	public Comb.CIDE createCIDE() throws SQLException {
		boolean result = false;
		CIDE cide = new CIDE();
		
		cide.setQBCProd(resultSet.getString("cide_qBCProd"));
		if (!resultSet.wasNull()) result = true;
		
		cide.setVAliqProd(resultSet.getString("cide_vAliqProd"));
		if (!resultSet.wasNull()) result = true;
		
		cide.setVCIDE(resultSet.getString("cide_vCIDE"));
		if (!resultSet.wasNull()) result = true;
		
		return result ? cide : null;
	}
	
	/**
	 * Returns the Encerrante sub-block when any encerrante_ column is non-null, otherwise null.
	 */
	public Comb.Encerrante createEncerrante() throws SQLException {
		boolean result = false;
		Encerrante encerrante = new Encerrante();
		
		encerrante.setNBico(resultSet.getString("encerrante_nBico"));
		if (!resultSet.wasNull()) result = true;
		
		encerrante.setNBomba(resultSet.getString("encerrante_nBomba"));
		if (!resultSet.wasNull()) result = true;
		
		encerrante.setNTanque(resultSet.getString("encerrante_nTanque"));
		if (!resultSet.wasNull()) result = true;
		
		encerrante.setVEncIni(resultSet.getString("encerrante_vEncIni"));
		if (!resultSet.wasNull()) result = true;
		
		encerrante.setVEncFin(resultSet.getString("encerrante_vEncFin"));
		if (!resultSet.wasNull()) result = true;
		
		return result ? encerrante : null;
	}
	
	/**
	 * Chooses exactly one ICMS group from icms_cst, a column that also holds the CSOSN codes 101
	 * to 900. Branches are tested top to bottom and the first match wins, so partilha sends "10"
	 * and "90" to ICMSPart and "41" and "60" to ICMSST. For example, cst "41" under partilha fails
	 * the ICMS40 branch and lands in ICMSST. A code matching no branch, such as "40" or "50" under
	 * partilha or any unknown code, still returns an ICMS with no group set. The method returns
	 * null only when icms_cst is NULL.
	 */
	public Det.Imposto.ICMS createICMS() throws SQLException {
		String cst = resultSet.getString("icms_cst");
		if (cst == null) return null;
		
		// Computed once before the chain because several branches test it, and it reads the row's
		// CFOP only once.
		boolean isIcmsPartilha = isIcmsPartilha();
		ICMS icms = new ICMS();
		if (cst.equals("00")) {
			ICMS00 icms00 = createICMS00();
			icms.setICMS00(icms00);
		} else if (cst.equals("10") && !isIcmsPartilha) {
			ICMS10 icms10 = createICMS10();
			icms.setICMS10(icms10);
		} else if (cst.equals("20")) {
			ICMS20 icms20 = createICMS20();
			icms.setICMS20(icms20);
		} else if (cst.equals("30")) {
			ICMS30 icms30 = createICMS30();
			icms.setICMS30(icms30);
		} else if ("<40><41><50>".contains("<" + cst + ">") && !isIcmsPartilha) {
			ICMS40 icms40 = createICMS40();
			icms.setICMS40(icms40);
		} else if (cst.equals("51")) {
			ICMS51 icms51 = createICMS51();
			icms.setICMS51(icms51);
		} else if (cst.equals("60") && !isIcmsPartilha) {
			ICMS60 icms60 = createICMS60();
			icms.setICMS60(icms60);
		} else if (cst.equals("70")) {
			ICMS70 icms70 = createICMS70();
			icms.setICMS70(icms70);
		} else if (cst.equals("90") && !isIcmsPartilha) {
			ICMS90 icms90 = createICMS90();
			icms.setICMS90(icms90);
		} else if ("<10><90>".contains("<" + cst + ">") && isIcmsPartilha) {
			ICMSPart icmsPart = createICMSPart();
			icms.setICMSPart(icmsPart);
		} else if ("<41><60>".contains("<" + cst + ">") && isIcmsPartilha) {
			ICMSST icmsst = createICMSST();
			icms.setICMSST(icmsst);
		} else if (cst.equals("101")) {
			ICMSSN101 icmssn101 = createICMSSN101();
			icms.setICMSSN101(icmssn101);
		} else if (cst.equals("102")) {
			ICMSSN102 icmssn102 = createICMSSN102();
			icms.setICMSSN102(icmssn102);
		} else if (cst.equals("201")) {
			ICMSSN201 icmssn201 = createICMSSN201();
			icms.setICMSSN201(icmssn201);
		} else if (cst.equals("202")) {
			ICMSSN202 icmssn202 = createICMSSN202();
			icms.setICMSSN202(icmssn202);
		} else if (cst.equals("500")) {
			ICMSSN500 icmssn500 = createICMSSN500();
			icms.setICMSSN500(icmssn500);
		} else if (cst.equals("900")) {
			ICMSSN900 icmssn900 = createICMSSN900();
			icms.setICMSSN900(icmssn900);
		}
	
		return icms;
	}

	/**
	 * Each ICMS builder copies, as raw strings, the icms_ columns its group defines, and takes CST
	 * from icms_cst itself. Columns a group does not use are never read.
	 */
	public ICMS.ICMS00 createICMS00() throws SQLException {								
		ICMS00 icms = new ICMS00();

		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCST(resultSet.getString("icms_cst"));
		
		icms.setModBC(resultSet.getString("icms_modBC"));
		
		icms.setVBC(resultSet.getString("icms_vbc"));
		
		icms.setPICMS(resultSet.getString("icms_picms"));
		
		icms.setVICMS(resultSet.getString("icms_vicms"));
		
		icms.setPFCP(resultSet.getString("icms_pfcp"));
		
		icms.setVFCP(resultSet.getString("icms_vfcp"));
		
		return icms;
	}
	
	/**
	 * Own-operation values plus ST and FCP-ST values. createICMS reaches this only when partilha
	 * does not apply.
	 */
	public ICMS.ICMS10 createICMS10() throws SQLException {								
		ICMS10 icms = new ICMS10();
		
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCST(resultSet.getString("icms_cst"));
		
		icms.setModBC(resultSet.getString("icms_modBC"));
		
		icms.setVBC(resultSet.getString("icms_vbc"));
		
		icms.setPICMS(resultSet.getString("icms_picms"));
		
		icms.setVICMS(resultSet.getString("icms_vicms"));
		
		icms.setVBCFCP(resultSet.getString("icms_vbcfcp"));
		
		icms.setPFCP(resultSet.getString("icms_pfcp"));
		
		icms.setVFCP(resultSet.getString("icms_vfcp"));
		
		icms.setModBCST(resultSet.getString("icms_modBCST"));
		
		icms.setPMVAST(resultSet.getString("icms_pmvast"));
		
		icms.setPRedBCST(resultSet.getString("icms_pRedBCST"));
		
		icms.setVBCST(resultSet.getString("icms_vbcst"));
		
		icms.setPICMSST(resultSet.getString("icms_picmsst"));
		
		icms.setVICMSST(resultSet.getString("icms_vicmsst"));
		
		icms.setVBCFCPST(resultSet.getString("icms_vbcfcpst"));
		
		icms.setPFCPST(resultSet.getString("icms_pfcpst"));
		
		icms.setVFCPST(resultSet.getString("icms_vfcpst"));
	
		return icms;
	}
	
	public ICMS.ICMS20 createICMS20() throws SQLException {								
		ICMS20 icms = new ICMS20();

		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCST(resultSet.getString("icms_cst"));
		
		icms.setModBC(resultSet.getString("icms_modBC"));
		
		icms.setPRedBC(resultSet.getString("icms_pRedBC"));
		
		icms.setVBC(resultSet.getString("icms_vbc"));
		
		icms.setPICMS(resultSet.getString("icms_picms"));
		
		icms.setVICMS(resultSet.getString("icms_vicms"));
		
		icms.setVBCFCP(resultSet.getString("icms_vbcfcp"));
		
		icms.setPFCP(resultSet.getString("icms_pfcp"));
		
		icms.setVFCP(resultSet.getString("icms_vfcp"));
		
		icms.setVICMSDeson(resultSet.getString("icms_vicmsDeson"));
		
		icms.setMotDesICMS(resultSet.getString("icms_motDesICMS"));
		
		return icms;
	}
	
	public ICMS.ICMS30 createICMS30() throws SQLException {
		ICMS30 icms = new ICMS30();
		
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCST(resultSet.getString("icms_cst"));
		
		icms.setModBCST(resultSet.getString("icms_modBCST"));
		
		icms.setPMVAST(resultSet.getString("icms_pmvast"));
		
		icms.setPRedBCST(resultSet.getString("icms_pRedBCST"));
		
		icms.setVBCST(resultSet.getString("icms_vbcst"));
		
		icms.setPICMSST(resultSet.getString("icms_picmsst"));
		
		icms.setVICMSST(resultSet.getString("icms_vicmsst"));
		
		icms.setVBCFCPST(resultSet.getString("icms_vbcfcpst"));
		
		icms.setPFCPST(resultSet.getString("icms_pfcpst"));
		
		icms.setVFCPST(resultSet.getString("icms_vfcpst"));
		
		icms.setVICMSDeson(resultSet.getString("icms_vicmsDeson"));
		
		icms.setMotDesICMS(resultSet.getString("icms_motDesICMS"));
		
		return icms;
	}
	
	/**
	 * One builder serves codes 40, 41 and 50; the exact code comes from icms_cst. Under partilha,
	 * 41 goes to ICMSST instead.
	 */
	public ICMS.ICMS40 createICMS40() throws SQLException {								
		ICMS40 icms = new ICMS40();
		
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCST(resultSet.getString("icms_cst"));
		
		icms.setVICMSDeson(resultSet.getString("icms_vicmsDeson"));
		
		icms.setMotDesICMS(resultSet.getString("icms_motDesICMS"));
	
		return icms;
	}

	public ICMS.ICMS51 createICMS51() throws SQLException {								
		ICMS51 icms = new ICMS51();

		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCST(resultSet.getString("icms_cst"));
		
		icms.setModBC(resultSet.getString("icms_modBC"));
		
		icms.setPRedBC(resultSet.getString("icms_pRedBC"));
		
		icms.setVBC(resultSet.getString("icms_vbc"));
		
		icms.setPICMS(resultSet.getString("icms_picms"));
		
		icms.setVICMSOp(resultSet.getString("icms_vicmsOp"));
		
		icms.setPDif(resultSet.getString("icms_pDif"));
		
		icms.setVICMSDif(resultSet.getString("icms_vicmsDif"));
		
		icms.setVICMS(resultSet.getString("icms_vicms"));
		
		icms.setVBCFCP(resultSet.getString("icms_vbcfcp"));
		
		icms.setPFCP(resultSet.getString("icms_pfcp"));
		
		icms.setVFCP(resultSet.getString("icms_vfcp"));
		
		return icms;
	}

	/**
	 * Reached only without partilha. It reads the same retained-ST and effective-value columns as
	 * createICMSST and createICMSSN500.
	 */
	public ICMS.ICMS60 createICMS60() throws SQLException {
		ICMS60 icms = new ICMS60();
		
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCST(resultSet.getString("icms_cst"));
		
		icms.setVBCSTRet(resultSet.getString("icms_vbcstRet"));
		
		icms.setPST(resultSet.getString("icms_pst"));
		
		icms.setVICMSSubstituto(resultSet.getString("icms_vicmsSubstituto"));
		
		icms.setVICMSSTRet(resultSet.getString("icms_vicmsstRet"));
		
		icms.setVBCFCPSTRet(resultSet.getString("icms_vbcfcpstRet"));
		
		icms.setPFCPSTRet(resultSet.getString("icms_pfcpstRet"));
		
		icms.setVFCPSTRet(resultSet.getString("icms_vfcpstRet"));
		
		icms.setPRedBCEfet(resultSet.getString("icms_pRedBCEfet"));
		
		icms.setVBCEfet(resultSet.getString("icms_vbcEfet"));
		
		icms.setPICMSEfet(resultSet.getString("icms_picmsEfet"));
		
		icms.setVICMSEfet(resultSet.getString("icms_vicmsEfet"));
		
		return icms;
	}
	
	public ICMS.ICMS70 createICMS70() throws SQLException {								
		ICMS70 icms = new ICMS70();
		
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCST(resultSet.getString("icms_cst"));
		
		icms.setModBC(resultSet.getString("icms_modBC"));
		
		icms.setPRedBC(resultSet.getString("icms_pRedBC"));
		
		icms.setVBC(resultSet.getString("icms_vbc"));
		
		icms.setPICMS(resultSet.getString("icms_picms"));
		
		icms.setVICMS(resultSet.getString("icms_vicms"));
		
		icms.setVBCFCP(resultSet.getString("icms_vbcfcp"));
		
		icms.setPFCP(resultSet.getString("icms_pfcp"));
		
		icms.setVFCP(resultSet.getString("icms_vfcp"));
		
		icms.setModBCST(resultSet.getString("icms_modBCST"));
		
		icms.setPMVAST(resultSet.getString("icms_pmvast"));
		
		icms.setPRedBCST(resultSet.getString("icms_pRedBCST"));
		
		icms.setVBCST(resultSet.getString("icms_vbcst"));
		
		icms.setPICMSST(resultSet.getString("icms_picmsst"));
		
		icms.setVICMSST(resultSet.getString("icms_vicmsst"));
		
		icms.setVBCFCPST(resultSet.getString("icms_vbcfcpst"));
		
		icms.setPFCPST(resultSet.getString("icms_pfcpst"));
		
		icms.setVFCPST(resultSet.getString("icms_vfcpst"));
		
		icms.setVICMSDeson(resultSet.getString("icms_vicmsDeson"));
		
		icms.setMotDesICMS(resultSet.getString("icms_motDesICMS"));
		
		return icms;
	}
	
	public ICMS.ICMS90 createICMS90() throws SQLException {								
		ICMS90 icms = new ICMS90();
		
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCST(resultSet.getString("icms_cst"));
		
		icms.setModBC(resultSet.getString("icms_modBC"));
		
		icms.setVBC(resultSet.getString("icms_vbc"));
		
		icms.setPRedBC(resultSet.getString("icms_pRedBC"));
		
		icms.setPICMS(resultSet.getString("icms_picms"));
		
		icms.setVICMS(resultSet.getString("icms_vicms"));
		
		icms.setVBCFCP(resultSet.getString("icms_vbcfcp"));
		
		icms.setPFCP(resultSet.getString("icms_pfcp"));
		
		icms.setVFCP(resultSet.getString("icms_vfcp"));
		
		icms.setModBCST(resultSet.getString("icms_modBCST"));
		
		icms.setPMVAST(resultSet.getString("icms_pmvast"));
		
		icms.setPRedBCST(resultSet.getString("icms_pRedBCST"));
		
		icms.setVBCST(resultSet.getString("icms_vbcst"));
		
		icms.setPICMSST(resultSet.getString("icms_picmsst"));
		
		icms.setVICMSST(resultSet.getString("icms_vicmsst"));
		
		icms.setVBCFCPST(resultSet.getString("icms_vbcfcpst"));
		
		icms.setPFCPST(resultSet.getString("icms_pfcpst"));
		
		icms.setVFCPST(resultSet.getString("icms_vfcpst"));
		
		icms.setVICMSDeson(resultSet.getString("icms_vicmsDeson"));
		
		icms.setMotDesICMS(resultSet.getString("icms_motDesICMS"));
		
		return icms;
	}
	
	/**
	 * Used for codes 10 and 90 under partilha. icms_ufst is converted to a TUf through
	 * Uteis.getEnumValue before it is set.
	 */
	public ICMS.ICMSPart createICMSPart() throws SQLException {
		ICMSPart icms = new ICMSPart();
		
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCST(resultSet.getString("icms_cst"));
		
		icms.setModBC(resultSet.getString("icms_modBC"));
		
		icms.setVBC(resultSet.getString("icms_vbc"));
		
		icms.setPRedBC(resultSet.getString("icms_pRedBC"));
		
		icms.setPICMS(resultSet.getString("icms_picms"));
		
		icms.setVICMS(resultSet.getString("icms_vicms"));
		
		icms.setModBCST(resultSet.getString("icms_modBCST"));
		
		icms.setPMVAST(resultSet.getString("icms_pmvast"));
		
		icms.setPRedBCST(resultSet.getString("icms_pRedBCST"));
		
		icms.setVBCST(resultSet.getString("icms_vbcst"));
		
		icms.setPICMSST(resultSet.getString("icms_picmsst"));
		
		icms.setVICMSST(resultSet.getString("icms_vicmsst"));
		
		icms.setPBCOp(resultSet.getString("icms_pbcOp"));
		
		TUf uf = Uteis.getEnumValue(TUf.class, resultSet.getString("icms_ufst"));
		icms.setUFST(uf);
		
		return icms;
	}

	/**
	 * Used for codes 41 and 60 under partilha. Besides the retained-ST columns shared with ICMS60,
	 * it also reads the destination values icms_vBCSTDest and icms_vICMSSTDest.
	 */
	public ICMS.ICMSST createICMSST() throws SQLException {								
		ICMSST icms = new ICMSST();

		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCST(resultSet.getString("icms_cst"));
		
		icms.setVBCSTRet(resultSet.getString("icms_vbcstRet"));
		
		icms.setPST(resultSet.getString("icms_pst"));
		
		icms.setVICMSSubstituto(resultSet.getString("icms_vicmsSubstituto"));
		
		icms.setVICMSSTRet(resultSet.getString("icms_vicmsstRet"));
		
		icms.setVBCFCPSTRet(resultSet.getString("icms_vbcfcpstRet"));
		
		icms.setPFCPSTRet(resultSet.getString("icms_pfcpstRet"));
		
		icms.setVFCPSTRet(resultSet.getString("icms_vfcpstRet"));
		
		icms.setVBCSTDest(resultSet.getString("icms_vBCSTDest"));
		
		icms.setVICMSSTDest(resultSet.getString("icms_vICMSSTDest"));
		
		icms.setPRedBCEfet(resultSet.getString("icms_pRedBCEfet"));
		
		icms.setVBCEfet(resultSet.getString("icms_vbcEfet"));
		
		icms.setPICMSEfet(resultSet.getString("icms_picmsEfet"));
		
		icms.setVICMSEfet(resultSet.getString("icms_vicmsEfet"));
		
		return icms;
	}

	/**
	 * The CSOSN builders set CSOSN from the same icms_cst column that createICMS matched on, so
	 * the stored value is the matched code.
	 */
	public ICMS.ICMSSN101 createICMSSN101() throws SQLException {
		ICMSSN101 icms = new ICMSSN101();
		
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCSOSN(resultSet.getString("icms_cst"));
		
		icms.setPCredSN(resultSet.getString("icms_pCredSN"));
		
		icms.setVCredICMSSN(resultSet.getString("icms_vCredICMSSN"));
		
		return icms;
	}
	
	public ICMS.ICMSSN102 createICMSSN102() throws SQLException {
		ICMSSN102 icms = new ICMSSN102();
		
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCSOSN(resultSet.getString("icms_cst"));
		
		return icms;
	}
	
	/**
	 * Combines ST and FCP-ST values with the credit columns icms_pCredSN and icms_vCredICMSSN.
	 */
	public ICMS.ICMSSN201 createICMSSN201() throws SQLException {
		
		ICMSSN201 icms = new ICMSSN201();
		
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCSOSN(resultSet.getString("icms_cst"));
		
		icms.setModBCST(resultSet.getString("icms_modBCST"));
		
		icms.setPMVAST(resultSet.getString("icms_pmvast"));
		
		icms.setPRedBCST(resultSet.getString("icms_pRedBCST"));
		
		icms.setVBCST(resultSet.getString("icms_vbcst"));
		
		icms.setPICMSST(resultSet.getString("icms_picmsst"));
		
		icms.setVICMSST(resultSet.getString("icms_vicmsst"));
		
		icms.setVBCFCPST(resultSet.getString("icms_vbcfcpst"));
		
		icms.setPFCPST(resultSet.getString("icms_pfcpst"));
		
		icms.setVFCPST(resultSet.getString("icms_vfcpst"));
		
		icms.setPCredSN(resultSet.getString("icms_pCredSN"));
		
		icms.setVCredICMSSN(resultSet.getString("icms_vCredICMSSN"));
		
		return icms;
	}
	
	public ICMS.ICMSSN202 createICMSSN202() throws SQLException {

		ICMSSN202 icms = new ICMSSN202();

		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCSOSN(resultSet.getString("icms_cst"));
		
		icms.setModBCST(resultSet.getString("icms_modBCST"));
		
		icms.setPMVAST(resultSet.getString("icms_pmvast"));
		
		icms.setPRedBCST(resultSet.getString("icms_pRedBCST"));
		
		icms.setVBCST(resultSet.getString("icms_vbcst"));
		
		icms.setPICMSST(resultSet.getString("icms_picmsst"));
		
		icms.setVICMSST(resultSet.getString("icms_vicmsst"));
		
		icms.setVBCFCPST(resultSet.getString("icms_vbcfcpst"));
		
		icms.setPFCPST(resultSet.getString("icms_pfcpst"));
		
		icms.setVFCPST(resultSet.getString("icms_vfcpst"));
		
		return icms;
	}
	
	/**
	 * Reads the same retained-ST and effective-value columns as createICMS60, with the code set as
	 * CSOSN.
	 */
	public ICMS.ICMSSN500 createICMSSN500() throws SQLException {
		ICMSSN500 icms = new ICMSSN500();
		
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCSOSN(resultSet.getString("icms_cst"));
		
		icms.setVBCSTRet(resultSet.getString("icms_vbcstRet"));
		
		icms.setPST(resultSet.getString("icms_pst"));
		
		icms.setVICMSSubstituto(resultSet.getString("icms_vicmsSubstituto"));
		
		icms.setVICMSSTRet(resultSet.getString("icms_vicmsstRet"));
		
		icms.setVBCFCPSTRet(resultSet.getString("icms_vbcfcpstRet"));
		
		icms.setPFCPSTRet(resultSet.getString("icms_pfcpstRet"));
		
		icms.setVFCPSTRet(resultSet.getString("icms_vfcpstRet"));
		
		icms.setPRedBCEfet(resultSet.getString("icms_pRedBCEfet"));
		
		icms.setVBCEfet(resultSet.getString("icms_vbcEfet"));
		
		icms.setPICMSEfet(resultSet.getString("icms_picmsEfet"));
		
		icms.setVICMSEfet(resultSet.getString("icms_vicmsEfet"));
		
		return icms;
	}

	/**
	 * The widest CSOSN group: own-operation, ST, FCP-ST and credit values all come from the shared
	 * icms_ columns.
	 */
	public ICMS.ICMSSN900 createICMSSN900() throws SQLException {				
		ICMSSN900 icms = new ICMSSN900();
	
		icms.setOrig(resultSet.getString("icms_orig"));
		
		icms.setCSOSN(resultSet.getString("icms_cst"));
		
		icms.setModBC(resultSet.getString("icms_modBC"));
		
		icms.setVBC(resultSet.getString("icms_vbc"));
		
		icms.setPRedBC(resultSet.getString("icms_pRedBC"));
		
		icms.setPICMS(resultSet.getString("icms_picms"));
		
		icms.setVICMS(resultSet.getString("icms_vicms"));
		
		icms.setModBCST(resultSet.getString("icms_modBCST"));
		
		icms.setPMVAST(resultSet.getString("icms_pmvast"));
		
		icms.setPRedBCST(resultSet.getString("icms_pRedBCST"));
		
		icms.setVBCST(resultSet.getString("icms_vbcst"));
		
		icms.setPICMSST(resultSet.getString("icms_picmsst"));
		
		icms.setVICMSST(resultSet.getString("icms_vicmsst"));
		
		icms.setVBCFCPST(resultSet.getString("icms_vbcfcpst"));
		
		icms.setPFCPST(resultSet.getString("icms_pfcpst"));
		
		icms.setVFCPST(resultSet.getString("icms_vfcpst"));
		
		icms.setPCredSN(resultSet.getString("icms_pCredSN"));
		
		icms.setVCredICMSSN(resultSet.getString("icms_vCredICMSSN"));
		
		return icms;
	}

	/**
	 * Returns the import-tax block when any ii_ column is non-null, otherwise null. It is called
	 * only for goods rows.
	 */
	public II createII() throws SQLException {
		boolean result = false;
		II ii = new II();

		ii.setVBC(resultSet.getString("ii_vbc"));
		if (!resultSet.wasNull()) result = true;
		
		ii.setVDespAdu(resultSet.getString("ii_vDespAdu"));
		if (!resultSet.wasNull()) result = true;
		
		ii.setVII(resultSet.getString("ii_vii"));
		if (!resultSet.wasNull()) result = true;
		
		ii.setVIOF(resultSet.getString("ii_viof"));
		if (!resultSet.wasNull()) result = true;
		
		return result ? ii : null;
	}
	
	/**
	 * Returns null unless ipi_cst is non-empty and at least one of the four header columns is
	 * non-null; a cst by itself is not enough. Codes 00, 49, 50 and 99 produce the taxed group,
	 * and 01 to 05 and 51 to 55 produce the non-taxed group. Any other cst returns the header with
	 * neither group.
	 */
	public TIpi createIPI() throws SQLException {
		boolean result = false;
		
		TIpi ipi = new TIpi();
		
		ipi.setCNPJProd(resultSet.getString("ipi_cnpjProd"));
		if (!resultSet.wasNull()) result = true;
		
		ipi.setCSelo(resultSet.getString("ipi_cSelo"));
		if (!resultSet.wasNull()) result = true;
		
		ipi.setQSelo(resultSet.getString("ipi_qSelo"));
		if (!resultSet.wasNull()) result = true;
		
		ipi.setCEnq(resultSet.getString("ipi_cEnq"));
		if (!resultSet.wasNull()) result = true;
		
		String cst = resultSet.getString("ipi_cst");
		// ipi_cst is read after the header columns, so it does not affect result. A NULL or empty
		// value returns null regardless of the header.
		if (cst == null || (cst.isEmpty())) return null;

		if ("<00><49><50><99>".contains("<" + cst + ">")) {
			TIpi.IPITrib ipiTrib = new TIpi.IPITrib();
			
			ipiTrib.setCST(cst);

			// getDouble returns a primitive, so 0.0 stands for NULL and the null test never fires.
			// With qUnid NULL or 0, the group gets vBC and pIPI. With qUnid 12.5, it gets
			// Uteis.toStringSql(12.5) as the quantity plus vUnid. vIPI is set in both cases.
			Double qUnid = resultSet.getDouble("ipi_qUnid");
			if (qUnid == null || (qUnid.compareTo(0.0) == 0)) {
				ipiTrib.setVBC(resultSet.getString("ipi_vbc"));
				ipiTrib.setPIPI(resultSet.getString("ipi_pipi"));
			} else {
				ipiTrib.setQUnid(Uteis.toStringSql(qUnid));
				ipiTrib.setVUnid(resultSet.getString("ipi_vUnid"));
			}		
			ipiTrib.setVIPI(resultSet.getString("ipi_vipi"));
			ipi.setIPITrib(ipiTrib);
		
		} else if ("<01><02><03><04><05><51><52><53><54><55>".contains("<" + cst + ">")) {
			// The non-taxed group carries only the code. No rate or value columns are read for it.
			TIpi.IPINT ipiNT = new TIpi.IPINT();
			ipiNT.setCST(cst);
			ipi.setIPINT(ipiNT);
		}

		return result ? ipi : null;
	}
	
	/**
	 * Returns the service-tax block when any issqn_ column is non-null, otherwise null. It is
	 * called only for service rows.
	 */
	public ISSQN createISSQN() throws SQLException {
		boolean result = false;
		ISSQN iss = new ISSQN();
		
		iss.setVBC(resultSet.getString("issqn_vbc"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setVAliq(resultSet.getString("issqn_vAliq"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setVISSQN(resultSet.getString("issqn_vissqn"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setCMunFG(resultSet.getString("issqn_cMunFG"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setCListServ(resultSet.getString("issqn_cListServ"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setVDeducao(resultSet.getString("issqn_vDeducao"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setVOutro(resultSet.getString("issqn_vOutro"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setVDescIncond(resultSet.getString("issqn_vDescIncond"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setVDescCond(resultSet.getString("issqn_vDescCond"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setVISSRet(resultSet.getString("issqn_vissRet"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setIndISS(resultSet.getString("issqn_indISS"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setCServico(resultSet.getString("issqn_cServico"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setCMun(resultSet.getString("issqn_cMun"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setCPais(resultSet.getString("issqn_cPais"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setNProcesso(resultSet.getString("issqn_nProcesso"));
		if (!resultSet.wasNull()) result = true;
		
		iss.setIndIncentivo(resultSet.getString("issqn_indIncentivo"));
		if (!resultSet.wasNull()) result = true;
		
		return result ? iss : null;
	}
	
	/**
	 * Chooses the group by pis_CST. "01" and "02" give rate-based PISAliq, "03" gives
	 * quantity-based PISQtde, and "04" to "09" give PISNT. Any other code, such as "49" or "99",
	 * falls through to PISOutr. Returns null only when pis_CST is NULL.
	 */
	public PIS createPIS() throws SQLException {
		PIS pis = new PIS();
		
		String cst = resultSet.getString("pis_CST");
		if (cst == null) return null;

		if ("<01><02>".contains("<" + cst + ">")) {
			PIS.PISAliq pisAliq = new PIS.PISAliq();
		
			pisAliq.setCST(cst);
			
			pisAliq.setVBC(resultSet.getString("pis_vBC"));
			
			pisAliq.setPPIS(resultSet.getString("pis_pPIS"));
			
			pisAliq.setVPIS(resultSet.getString("pis_vPIS"));
			
			pis.setPISAliq(pisAliq);

		} else if ("<03>".contains("<" + cst + ">")) {
			PIS.PISQtde pisQtde = new PIS.PISQtde();
			
			pisQtde.setCST(resultSet.getString("pis_CST"));
			
			pisQtde.setQBCProd(resultSet.getString("pis_qBCProd"));
			
			pisQtde.setVAliqProd(resultSet.getString("pis_vAliqProd"));
			
			pisQtde.setVPIS(resultSet.getString("pis_vPIS"));
			
			pis.setPISQtde(pisQtde);

		} else if ("<04><05><06><07><08><09>".contains("<" + cst + ">")) {
			PIS.PISNT pisNT = new PIS.PISNT();
			
			pisNT.setCST(resultSet.getString("pis_CST"));		
			
			pis.setPISNT(pisNT);
		
		} else {
			PIS.PISOutr pisOutr = new PIS.PISOutr();

			pisOutr.setCST(resultSet.getString("pis_CST"));
			
			// Same rule as IPI: NULL reads as 0.0. A zero quantity emits vBC and pPIS; a nonzero
			// one, such as 3.0, emits the converted quantity and vAliqProd. vPIS is set either
			// way.
			Double qBCProd = resultSet.getDouble("pis_qBCProd");
			if (qBCProd == null || (qBCProd.compareTo(0.0) == 0)) {
				pisOutr.setVBC(resultSet.getString("pis_vBC"));
				pisOutr.setPPIS(resultSet.getString("pis_pPIS"));			
			} else {
				pisOutr.setQBCProd(Uteis.toStringSql(qBCProd));
				pisOutr.setVAliqProd(resultSet.getString("pis_vAliqProd"));
			}
			pisOutr.setVPIS(resultSet.getString("pis_vPIS"));
		
			pis.setPISOutr(pisOutr);
		}

		return pis;
	}
	
	/**
	 * Returns the PIS-ST block when any pisst_ column is non-null. The rate and quantity fields
	 * are all copied, with no choice between them.
	 */
	public PISST createPISST() throws SQLException {
		boolean result = false;
		PISST pis = new PISST();
		
		pis.setVBC(resultSet.getString("pisst_vBC"));
		if (!resultSet.wasNull()) result = true;
	
		pis.setPPIS(resultSet.getString("pisst_pPIS"));
		if (!resultSet.wasNull()) result = true;
		
		pis.setQBCProd(resultSet.getString("pisst_qBCProd"));
		if (!resultSet.wasNull()) result = true;
		
		pis.setVAliqProd(resultSet.getString("pisst_vAliqProd"));
		if (!resultSet.wasNull()) result = true;
		
		pis.setVPIS(resultSet.getString("pisst_vPIS"));
		if (!resultSet.wasNull()) result = true;
		
		return result ? pis : null;
	}
	
	/**
	 * Follows the same CST grouping as createPIS over the cofins_ columns and returns null only
	 * when cofins_CST is NULL.
	 */
	public COFINS createCOFINS() throws SQLException {		
		COFINS cofins = new COFINS();
		
		String cst = resultSet.getString("cofins_CST");
		if (cst == null) return null;
		
		if ("<01><02>".contains("<" + cst + ">")) {
			COFINSAliq cofinsAliq = new COFINSAliq();
			cofinsAliq.setCST(cst);
			
			cofinsAliq.setVBC(resultSet.getString("cofins_vBC"));
		
			cofinsAliq.setPCOFINS(resultSet.getString("cofins_pCOFINS"));
			
			cofinsAliq.setVCOFINS(resultSet.getString("cofins_vCOFINS"));
			
			cofins.setCOFINSAliq(cofinsAliq);
			
		} else if ("<03>".contains("<" + cst + ">")) {
			COFINSQtde cofinsQtde = new COFINSQtde();
			cofinsQtde.setCST(cst);
			
			cofinsQtde.setQBCProd(resultSet.getString("cofins_qBCProd"));
			
			cofinsQtde.setVAliqProd(resultSet.getString("cofins_vAliqProd"));
			
			cofinsQtde.setVCOFINS(resultSet.getString("cofins_vCOFINS"));
			
			cofins.setCOFINSQtde(cofinsQtde);
						
		} else if ("<04><05><06><07><08><09>".contains("<" + cst + ">")) {
			COFINSNT cofinsNT = new COFINSNT();
			cofinsNT.setCST(cst);
			
			cofins.setCOFINSNT(cofinsNT);
						
		} else {
			COFINSOutr cofinsOutr = new COFINSOutr();
		
			cofinsOutr.setCST(cst);
			
			// As in PIS, NULL and zero both select the rate-based pair (vBC and pCOFINS). A
			// nonzero quantity selects the quantity and vAliqProd.
			Double qBCProd = resultSet.getDouble("cofins_qBCProd");
			if (qBCProd == null || (qBCProd.compareTo(0.0) == 0)) {
				cofinsOutr.setVBC(resultSet.getString("cofins_vBC"));
				cofinsOutr.setPCOFINS(resultSet.getString("cofins_pCOFINS"));
			} else {
				cofinsOutr.setQBCProd(Uteis.toStringSql(qBCProd));
				cofinsOutr.setVAliqProd(resultSet.getString("cofins_vAliqProd"));
			}
			cofinsOutr.setVCOFINS(resultSet.getString("cofins_vCOFINS"));
			
			cofins.setCOFINSOutr(cofinsOutr);
			
		}

		return cofins;
	}
	
	/**
	 * The rate-based pair is set when cofinsst_pCOFINS is non-empty, and the quantity-based pair
	 * when cofinsst_vAliqProd is non-empty. If both columns have values, both pairs end up on one
	 * object.
	 */
	public COFINSST createCOFINSST() throws SQLException {
		boolean result = false;
		COFINSST cofins = new COFINSST();
		
		String stpCofins = resultSet.getString("cofinsst_pCOFINS");
		if (stpCofins != null && !stpCofins.isEmpty()) {			
			cofins.setVBC(resultSet.getString("cofinsst_vBC"));
			cofins.setPCOFINS(resultSet.getString("cofinsst_pCOFINS"));
			result = true;
		}		
		
		String stvCofins = resultSet.getString("cofinsst_vAliqProd");
		if (stvCofins != null && !stvCofins.isEmpty()) {			
			cofins.setQBCProd(resultSet.getString("cofinsst_qBCProd"));
			cofins.setVAliqProd(resultSet.getString("cofinsst_vAliqProd"));
			result = true;
		}		
			
		cofins.setVCOFINS(resultSet.getString("cofinsst_vCOFINS"));
		// This wasNull refers only to cofinsst_vCOFINS, the last column read. A value there alone
		// is enough to return the block.
		if (!resultSet.wasNull()) result = true;
		
		return result ? cofins : null;
	}
	
	public ICMSUFDest createICMSUFDest() throws SQLException {

		// The same row-level test createICMS used, so ICMSUFDest appears exactly when that method
		// treated the item under partilha.
		if (!isIcmsPartilha()) return null;
		
		ICMSUFDest icms = new ICMSUFDest();
		
		// These columns have no prefix. They are copied as strings, with no check that they are
		// non-null.
		icms.setVBCUFDest(resultSet.getString("vBCUFDest"));
		
		icms.setVBCFCPUFDest(resultSet.getString("vBCFCPUFDest"));
		
		icms.setPFCPUFDest(resultSet.getString("pFCPUFDest"));
		
		icms.setPICMSUFDest(resultSet.getString("pICMSUFDest"));
		
		icms.setPICMSInter(resultSet.getString("pICMSInter"));
		
		icms.setPICMSInterPart(resultSet.getString("pICMSInterPart"));
		
		icms.setVFCPUFDest(resultSet.getString("vFCPUFDest"));
		
		icms.setVICMSUFDest(resultSet.getString("vICMSUFDest"));
		
		icms.setVICMSUFRemet(resultSet.getString("vICMSUFRemet"));
		
		return icms;
	}

}
