package com.quadelor.nfs;
import br.inf.portalfiscal.nfe.ObjectFactory;
import br.inf.portalfiscal.nfe.TIpi;
import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.nfs.nfe.NFe;
import com.quadelor.uteis.Uteis;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class Principal {
	private static NFe nfe;

	private static int nfId;
	private static int nfItemId;
	private static boolean erroArmazenado;

	/**
	 * Builds the import declaration (DI) for the current item, using nfId and nfItemId only to
	 * label error messages. Each missing required field is recorded through armazenaErros, and the
	 * method returns null whenever erroArmazenado is set. That flag can come from an earlier item
	 * too, not only from this call.
	 */
	private static TNFe.InfNFe.Det.Prod.DI getDI(ResultSet rst) throws SQLException {
		TNFe.InfNFe.Det.Prod.DI di = new TNFe.InfNFe.Det.Prod.DI();

        String nDI = rst.getString("NFDNumDocumento");
        if(nDI != null && !nDI.isEmpty()) {
        	di.setNDI(nDI);
        }
        if (di.getNDI() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", número do documento de importação, DI/DSI/DA não informado. (declaração de importação)");
	    }

	    Date dDI = rst.getDate("NFDDataDocumento");
	    if (dDI != null) {
		    di.setDDI(dDI.toString());
	    }

		if (di.getDDI() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", data de registro da DI/DSI/DA, não informada. (declaração de importação)");
		}

		String xLocDesemb = rst.getString("NFDLocalDesembaraco");
		if (xLocDesemb != null) {
			// The text is run through texto2NFe with a limit of 60. If that leaves an empty
			// string, the field counts as not provided.
			xLocDesemb = Uteis.texto2NFe(xLocDesemb, 60);
			if (!xLocDesemb.isEmpty()) {
				di.setXLocDesemb(xLocDesemb);
			}
		}
		if (di.getXLocDesemb() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", local de desembaraço, não informado. (declaração de importação)");
		}

		String ufDesemb = rst.getString("NFDUFDesembaraco");
		if (ufDesemb != null && !ufDesemb.isEmpty()) {
        	di.setUFDesemb(getTUfEmi(ufDesemb, "declaração de importação"));
		}
		// An empty or null UF is reported here. A UF that is present but gets no TUfEmi from
		// getTUfEmi is left to that method.
		if (di.getUFDesemb() == null && ( ufDesemb == null || ufDesemb.isEmpty())) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", sigla da UF onde ocorreu o desembaraço aduaneiro, não informada. (declaração de importação)");
		}

		Date dDesemb = rst.getDate("NFDDataDesembaraco");
		if (dDesemb != null) {
			di.setDDesemb(dDesemb.toString());
		}
		if (di.getDDesemb() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", data do desembaraço aduaneiro, não informada. (declaração de importação)");
		}

		String tpViaTransp = rst.getString("NFDTpViaTransp");
		di.setTpViaTransp(tpViaTransp);
		if (di.getTpViaTransp() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da via de transporte internacional, não informado. (declaração de importação)");
		}

		String vAFRMM = rst.getString("NFDVAFRMM");
		di.setVAFRMM(vAFRMM);
		// AFRMM is required only when tpViaTransp is "1". A null transport type skips this check,
		// because that case was already reported above.
		if (di.getVAFRMM() == null && di.getTpViaTransp() != null && di.getTpViaTransp().equals("1")) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor do Adicional ao Frete para Renovação da Marinha Mercante, não informado. (declaração de importação)");
		}

		String tpIntermedio = rst.getString("NFDTpIntermedio");
		di.setTpIntermedio(tpIntermedio);
		if (di.getTpIntermedio() == null) {
			armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da Forma de importação quanto a intermediação, não informado. (declaração de importação)");
		}

		String CNPJ = rst.getString("NFDCNPJ");
		di.setCNPJ(CNPJ);
		// Both sides are wrapped in "<<" and ">>", so only an exact "2" or "3" matches. "12" does
		// not, and a null tpIntermedio becomes "<<null>>", which also does not match.
		if (di.getCNPJ() == null && "<<2>>,<<3>>".contains("<<" + di.getTpIntermedio() + ">>")) {
			armazenaErros("NF id="+nfId+" item id="+nfItemId+", CNPJ do adquirente ou do encomendante, não informado. (declaração de importação)");
		}
		
		String ufTerceiro = rst.getString("NFDUFTerceiro");
		if (ufTerceiro != null) {
			// Unlike ufDesemb, an empty string is still passed to getTUfEmi here.
			di.setUFTerceiro(getTUfEmi(ufTerceiro, "getDI"));
		}
		if (di.getUFTerceiro() == null && "<<2>>,<<3>>".contains("<<" + di.getTpIntermedio() + ">>")) {
			armazenaErros("NF id="+nfId+" item id="+nfItemId+", Sigla da UF do adquirente ou do encomendante, não informado. (declaração de importação)");
		}
		
		String cExportador = rst.getString("NFDExportadorID");
		if (cExportador != null && !cExportador.isEmpty()) {
			di.setCExportador(cExportador);
		}
		if (di.getCExportador() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", código do exportador, não informado. (declaração de importação)");
		}

	    if (erroArmazenado) {
		    return null;
	    } else {
		    return di;
	    }
	}

	/**
	 * Builds the imposto group for one item. It returns null when no tax group was added.
	 */
	private static TNFe.InfNFe.Det.Imposto getImposto(ResultSet rst) throws SQLException {
		TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();

		// campoExiste guards columns that may be missing from the table, so an older schema
		// doesn't fail on getDouble. A total of zero is left out, as well as SQL NULL.
		if (campoExiste("NfsItems", "NFsItemVTotTrib")) {
			String vTotTrib = Uteis.decimalFormate(rst.getDouble("NFsItemVTotTrib"), 2);
			// wasNull refers to the getDouble call on the line above. decimalFormate runs between
			// the two but does not read rst.
			if (!rst.wasNull() && !vTotTrib.equals("0.00")) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoVTotTrib(vTotTrib));
			}
		}

		// ICMS, IPI and II are built only for goods, and ISSQN only for services. PIS and COFINS
		// are built for both.
		if (!rst.getBoolean("NFsItemServico")) {
			TNFe.InfNFe.Det.Imposto.ICMS ICMS = getIcms(rst);
			if (ICMS != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(ICMS));
			}

			TIpi IPI = getIpi(rst);
			if (IPI != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIPI(IPI));
			}

			TNFe.InfNFe.Det.Imposto.II II = getII(rst);
			if (II != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoII(II));
			}
		}

		TNFe.InfNFe.Det.Imposto.PIS PIS = getPis(rst);
		if (PIS != null) {
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(PIS));
		}

		TNFe.InfNFe.Det.Imposto.COFINS COFINS = getCofins(rst);
		if (COFINS != null) {
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(COFINS));
		}

		if (rst.getBoolean("NFsItemServico")) {
			TNFe.InfNFe.Det.Imposto.ISSQN ISS = getIssqn(rst);
			if (ISS != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoISSQN(ISS));
			}
		}

		String cfop = rst.getString("NFsItemCodCFOP");
		// The ICMSUFDest group is only built for goods in an interstate sale to a final consumer
		// who is not a taxpayer, and only when the CFOP does not contain "923".
		if (!rst.getBoolean("NFsItemServico") && nfe.tipoOperacaoDestinoIgual(NFe.TipoOperacaoDestino.INTERESTADUAL) &&
				nfe.isConsumidorFinal() && nfe.tipoContribuinteIgual(NFe.TipoContribuinte.NAO_CONTRIBUINTE) && cfop != null &&
				!cfop.contains("923")) {
			TNFe.InfNFe.Det.Imposto.ICMSUFDest ICMSUFDest = new TNFe.InfNFe.Det.Imposto.ICMSUFDest();

			String vBCUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemVBCUFDest"), 2);
			if (!rst.wasNull()) {
				ICMSUFDest.setVBCUFDest(vBCUFDest);
			}

			if (campoExiste("NfsItems", "NFsItemVBCFCPUFDest")) {
				String vBCFCPUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCPUFDest"), 2);
				if (!rst.wasNull()) {
					ICMSUFDest.setVBCFCPUFDest(vBCFCPUFDest);
				}
			}

			String pFCPUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUFDest"), 2);
			if (!rst.wasNull()) {
				ICMSUFDest.setPFCPUFDest(pFCPUFDest);
			}

			// Com alíquota do FCP e sem base do FCP, usa a base da UF de destino
			if ((ICMSUFDest.getVBCFCPUFDest() == null || ICMSUFDest.getVBCFCPUFDest().isEmpty()) &&
					(ICMSUFDest.getPFCPUFDest() != null && !ICMSUFDest.getPFCPUFDest().isEmpty())) {
				ICMSUFDest.setVBCFCPUFDest(ICMSUFDest.getVBCUFDest());
			}

			String pICMSUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemPICMSUFDest"), 2);
			if (!rst.wasNull()) {
				ICMSUFDest.setPICMSUFDest(pICMSUFDest);
			}

			if (campoExiste("NfsItems", "NFsItemPICMSInter")) {
				String pICMSInter = Uteis.decimalFormate(rst.getDouble("NFsItemPICMSInter"), 2);
				// pICMSInter is only set when pICMSUFDest was set just before, so this block must
				// stay after it.
				if (!rst.wasNull() && ICMSUFDest.getPICMSUFDest() != null) {
					ICMSUFDest.setPICMSInter(pICMSInter);
				}
			}

			if (campoExiste("NfsItems", "NFsItemPICMSInterPart")) {
				String pICMSInterPart = Uteis.decimalFormate(rst.getDouble("NFsItemPICMSInterPart"), 2);
				if (!rst.wasNull()) {
					ICMSUFDest.setPICMSInterPart(pICMSInterPart);
				}
			}

			String vFCPUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUFDest"), 2);
			if (!rst.wasNull()) {
				ICMSUFDest.setVFCPUFDest(vFCPUFDest);
			}

			if (campoExiste("NfsItems", "NFsItemVICMSUFDest")) {
				String vICMSUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSUFDest"), 2);
				if (!rst.wasNull()) {
					ICMSUFDest.setVICMSUFDest(vICMSUFDest);
				}
			}

			if (campoExiste("NfsItems", "NFsItemVICMSUFRemet")) {
				String vICMSUFRemet = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSUFRemet"), 2);
				if (!rst.wasNull()) {
					ICMSUFDest.setVICMSUFRemet(vICMSUFRemet);
				}
			}

			// The group is attached only if at least one field was filled. pICMSInterPart alone
			// does not count.
			if (ICMSUFDest.getVBCUFDest() != null ||
			    ICMSUFDest.getVBCFCPUFDest() != null ||
			    ICMSUFDest.getPFCPUFDest() != null ||
			    ICMSUFDest.getPICMSUFDest() != null ||
			    ICMSUFDest.getPICMSInter() != null ||
			    ICMSUFDest.getVFCPUFDest() != null ||
 				ICMSUFDest.getVICMSUFDest() != null ||
			    ICMSUFDest.getVICMSUFRemet() != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMSUFDest(ICMSUFDest));
			}
		}

		if (imposto.getContent() == null ||
				imposto.getContent().size() == 0 ||
				(
					imposto.getContent().get(0) == null &&
					imposto.getContent().get(1) == null &&
					imposto.getContent().get(2) == null &&
					imposto.getContent().get(3) == null &&
					imposto.getContent().get(4) == null &&
					imposto.getContent().get(5) == null &&
					imposto.getContent().get(6) == null &&
					imposto.getContent().get(7) == null
				)
			) {
			return null;
		} else {
			return imposto;
		}
	}

    private static TNFe.InfNFe.Det.Imposto.ICMS getIcms(ResultSet rst) throws SQLException {
	    TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();

	    String cst = rst.getString("NFsItemCST");
		// wasNull must be checked right after getString on the same column, before any other read
		// on rst.
		if (rst.wasNull()) {
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código de situação tributária, vazio. (icms)");
			return null;
		}

	    // The first character of the stored CST is dropped: a 3-character value such as "000"
	    // gives "00", and a 4-character value such as "0101" gives the 3-digit Simples Nacional
	    // code "101". Any other trimmed length is reported as invalid, and the item gets no ICMS
	    // group.
	    String cstAux = cst.trim();
	    if (cstAux.length() == 3) {
		    cstAux = cst.substring(1, 3);
	    } else if (cstAux.length() == 4) {
		    cstAux = cst.substring(1, 4);
	    } else {
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código de situação tributária inválido. (icms)");
		    return null;
	    }

	    boolean partilha_icms_st = false;
	    // A positive NFsItemDifAliqIcms turns CST 10 into the ICMSPart group instead of ICMS10.
	    // When the column is absent, the flag stays false.
	    if (campoExiste("NFsItems", "NFsItemDifAliqIcms")) {
		    double difAliq = rst.getDouble("NFsItemDifAliqIcms");
		    if (difAliq > 0) {
				partilha_icms_st = true;
		    }
	    }

		if (cstAux.equals("00")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 x = getIcms00(rst, cst);
    		if (x != null) {
    			icms.setICMS00(x);
    		}
		} else if (cstAux.equals("10") && !partilha_icms_st) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 x = getIcms10(rst, cst);
    		if (x != null) {
    			icms.setICMS10(x);
    		}
		} else if (cstAux.equals("20")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 x = getIcms20(rst, cst);
			if (x != null) {
				icms.setICMS20(x);
			}
		} else if (cstAux.equals("30")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 x = getIcms30(rst, cst);
    		if (x != null) {
    			icms.setICMS30(x);
    		}
		} else if (cstAux.equals("40") || cstAux.equals("41") || cstAux.equals("50")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 x = getIcms40(rst, cst);
			if (x != null) {
				icms.setICMS40(x);
			}
		} else if (cstAux.equals("51")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 x = getIcms51(rst, cst);
			if (x != null) {
				icms.setICMS51(x);
			}
		} else if (cstAux.equals("60")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 x = getIcms60(rst, cst);
			if (x != null) {
				icms.setICMS60(x);
			}
		} else if (cstAux.equals("70")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 x = getIcms70(rst, cst);
			if (x != null) {
				icms.setICMS70(x);
			}
		} else if (cstAux.equals("90")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 x = getIcms90(rst, cst);
			if (x != null) {
				icms.setICMS90(x);
			}
		} else if (cstAux.equals("10") && partilha_icms_st) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart x = getIcmsPart(rst, cst);
			if (x != null) {
				icms.setICMSPart(x);
			}
		} else if (cstAux.equals("??")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSST x = getIcmsST(rst, cst);
			if (x != null) {
				icms.setICMSST(x);
			} else {
	            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código de situação tributária inválido. (icms)");
	            return null;
			}
		} else if (cstAux.equals("101")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 x = getIcmsSN101(rst, cst);
			if (x != null) {
				icms.setICMSSN101(x);
			}
		} else if (cstAux.equals("102") || cstAux.equals("103") || cstAux.equals("300") || cstAux.equals("400")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 x = getIcmsSN102(rst, cst);
			if (x != null) {
				icms.setICMSSN102(x);
			}
   	    } else if (cstAux.equals("201")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 x = getIcmsSN201(rst, cst);
			if (x != null) {
				icms.setICMSSN201(x);
			}
        } else if (cstAux.equals("202") || cstAux.equals("203")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 x = getIcmsSN202(rst, cst);
			if (x != null) {
				icms.setICMSSN202(x);
			}
        } else if (cstAux.equals("500")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 x = getIcmsSN500(rst, cst);
			if (x != null) {
				icms.setICMSSN500(x);
			}
        } else if (cstAux.equals("900")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 x = getIcmsSN900(rst, cst);
			if (x != null) {
				icms.setICMSSN900(x);
			}
		} else {
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código de situação tributária inválido. (icms)");
            return null;
        }

		// This returns null when the matching builder produced no group, so the caller adds no
		// ICMS element for the item.
		if (icms.getICMS00()      == null &&
			icms.getICMS10()      == null &&
			icms.getICMS20()      == null &&
			icms.getICMS30()      == null &&
			icms.getICMS40()      == null &&
			icms.getICMS51()      == null &&
			icms.getICMS60()      == null &&
			icms.getICMS70()      == null &&
			icms.getICMS90()      == null &&
			icms.getICMSSN101()   == null &&
			icms.getICMSSN102()   == null &&
			icms.getICMSSN201()   == null &&
			icms.getICMSSN202()   == null &&
			icms.getICMSSN500()   == null &&
			icms.getICMSSN900()   == null &&
			icms.getICMSPart()    == null)
			return null;
		else
			return icms;
	}
}
