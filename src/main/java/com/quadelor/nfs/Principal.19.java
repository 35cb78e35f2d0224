package com.quadelor.nfs;
import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.uteis.Uteis;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JOptionPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class Principal {

	private static int nfId;

	private static boolean erroArmazenado;
	private static boolean usarTabelaNFsDuplicatas;
	private static String condicaoAdicionalDadosDuplicata;
	private static boolean debug;

	private static Map<Servico,JAXBContext> jaxbContexts = null;

	public enum Servico {
		NFESTATUSSERVICO("NFeStatusServico"),
		NFEAUTORIZACAO("NFeAutorizacao"),
		NFERETAUTORIZACAO("NFeRetAutorizacao"),
		NFECONSULTAPROTOCOLO("NFeConsultaProtocolo"),
		NFEINUTILIZACAO("NFeInutilizacao"),
		CADCONSULTACADASTRO("CadConsultaCadastro"),
		NFERECEPCAOEVENTO("NFeRecepcaoEvento"),
		NFEDISTRIBUICAODFE("NFeDistribuicaoDFe");

		private String nome;

		Servico(String nomeServico) {
			nome = nomeServico;
		}

		public String getNome() {
			return nome;
		}
	}

	private static TNFe.InfNFe.Transp.Transporta getTransportador(ResultSet rst) throws SQLException {

		TNFe.InfNFe.Transp.Transporta transporta = new TNFe.InfNFe.Transp.Transporta();

		String cnpj_cpf = Uteis.soNumeros(rst.getString("NFTranspCNPJCPF"));
		if (cnpj_cpf != null && ! cnpj_cpf.isEmpty()) {
			// Only the digit count after stripping decides the field: 14 digits go to CNPJ, 11 to
			// CPF, and any other length is recorded as an error without setting either.
			if (cnpj_cpf.length() == 14) {
			    transporta.setCNPJ(cnpj_cpf);
			}
			else if (cnpj_cpf.length() == 11) {
				transporta.setCPF(cnpj_cpf);
			}
			else {
				armazenaErros("NFe id=" + nfId + " documento: " + cnpj_cpf + " inválido, deve ser informado com 14 dígitos para cnpj e 11 dígitos para cpf. (transportadora)");
			}
		}

		String xNome = rst.getString("NFTranspRazSocial");
		if (xNome != null) {
			xNome = Uteis.texto2NFe(xNome, Integer.valueOf(60));
			if (! xNome.isEmpty()) transporta.setXNome(xNome);
		}

		String ie = rst.getString("NFTranspIERG");
		if (ie != null) {
			// "isento" and "isenta" are kept as text and only upper-cased. Any other value is
			// reduced to digits and limited to 14 characters.
			if ((0 != ie.compareToIgnoreCase("isento")) && (0 != ie.compareToIgnoreCase("isenta")))
				ie = Uteis.texto2NFe(Uteis.soNumeros(ie), Integer.valueOf(14));
			if (! ie.isEmpty()) transporta.setIE(ie.toUpperCase());
		}

		String xEndereco = rst.getString("NFTranspEndereco");
		if (xEndereco != null) {
			xEndereco = Uteis.texto2NFe(xEndereco, Integer.valueOf(60));
			if (! xEndereco.isEmpty()) transporta.setXEnder(xEndereco);
		}

		String xMunicipio = rst.getString("NFTranspCidade");
		if (xMunicipio != null) {
			xMunicipio = Uteis.texto2NFe(xMunicipio, Integer.valueOf(60));
			if (! xMunicipio.isEmpty()) transporta.setXMun(xMunicipio);
		}

		String uf = rst.getString("NFTranspUF");
		if (uf != null && ! uf.isEmpty())  	{
			transporta.setUF(getTUf(uf, "transportadora"));
		}

		// Any error stored so far, even one from another block, discards the transporter group, so
		// a partly valid <transporta> is never emitted.
		if (erroArmazenado) return null;

		// The transporter group is omitted when no field could be filled.
		if ((transporta.getCNPJ() == null) && (transporta.getCPF() == null) &&
				(transporta.getIE() == null) && (transporta.getXNome() == null) &&
				(transporta.getXEnder() == null) && (transporta.getXMun() == null) &&
				(transporta.getUF() == null)) return null;

		return transporta;
	}

	private static TNFe.InfNFe.Transp.Vol getVolume(ResultSet rst) throws SQLException {

		TNFe.InfNFe.Transp.Vol vol = new TNFe.InfNFe.Transp.Vol();

		String qVol = rst.getString("NFQuantidadeVolumes");
		if (qVol != null && ! qVol.isEmpty()) vol.setQVol(qVol);

		String especie = rst.getString("NFEspecie");
		if (especie != null) {
			especie = Uteis.texto2NFe(especie, Integer.valueOf(60));
			if (! especie.isEmpty()) vol.setEsp(especie);
		}

		String marca = rst.getString("NFMarca");
		if (marca != null) {
			marca = Uteis.texto2NFe(marca, Integer.valueOf(60));
			if (! marca.isEmpty()) vol.setMarca(marca);
		}

		String nVol = rst.getString("NFNumVolumes");
		if (nVol != null) {
			nVol = Uteis.texto2NFe(nVol, Integer.valueOf(60));
			if (! nVol.isEmpty()) vol.setNVol(nVol);
		}

		// wasNull() reports on the most recent getDouble, so it must stay directly after that
		// read. A NULL column reads as 0 and must not become "0.000".
		String pesoLiquido = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFPesoLiquidoKg")), 3);
		if (! rst.wasNull()) {
			if (! pesoLiquido.isEmpty()) vol.setPesoL(pesoLiquido);
		}

		String pesoBruto = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFPesoBrutoKg")), 3);
		if (! rst.wasNull()) {
			if (! pesoBruto.isEmpty()) vol.setPesoB(pesoBruto);
		}

		// The volume group is omitted when no field could be filled.
		if ((vol.getQVol() == null) && (vol.getEsp() == null) &&
				(vol.getMarca() == null) && (vol.getNVol() == null) &&
				(vol.getPesoL() == null) &&	(vol.getPesoB() == null)) return null;

		return vol;
	}

	private static TNFe.InfNFe.Cobr getDadosCobranca(ResultSet rst, int nfId) throws SQLException {
		// <cobr>
		TNFe.InfNFe.Cobr cobr = new TNFe.InfNFe.Cobr() ;

		// <cobr><fat>
		TNFe.InfNFe.Cobr.Fat fat = getFatura(rst);
		if (fat != null) cobr.setFat(fat);

		// <cobr><dup>
		String query = null;
		// The NFsDuplicatas table is used only when it is enabled and it exists in the database.
		// Otherwise installments come from MovContas entries with negative values, reported as
		// absolute values.
		if (usarTabelaNFsDuplicatas && objetoExiste("NFsDuplicatas"))
			query = "SELECT NFNumNota duplicata, NFsDVencimento vencimento, NFsDValor valor FROM NFs WITH(NOLOCK)"
					+ " INNER JOIN NFsDuplicatas WITH(NOLOCK) ON NF_ID=NFsDNFID"
					+ " WHERE NF_ID=?"
					+ " ORDER BY vencimento";
		else {
			// The fallback "0=1" is always false, so when no extra condition was configured, only
			// entries whose status has MCSTitulo=1 are returned as installments.
			if (condicaoAdicionalDadosDuplicata == null) setCondicaoAdicionalDadosDuplicata("0=1");
			query = "SELECT CONVERT(VARCHAR, MovConta_ID) duplicata, MCDataVencimento vencimento, ABS(MCValor) valor FROM NFs"
					+ " INNER JOIN MovContas WITH(NOLOCK) ON NFProcessoID=MCProcessoID AND MCValor<0"
					// TODO: condicao(ões) para verificar uma lógica que indique que o título deve ser retornado.
					+ " WHERE NF_ID=? AND (MCStatuID IN(SELECT MovContasStatu_ID FROM MovContasStatus WITH(NOLOCK) WHERE ISNULL(MCSTitulo,0)=1) OR (" + condicaoAdicionalDadosDuplicata + "))";
		}
		ArrayList<Object[]> registros = readRegistrosToArrayListOfArray(query, new Object[]{nfId});
		// A null result, as opposed to an empty list, drops the whole <cobr> block, including the
		// invoice group already built.
		if (registros == null) return null;

		short nrParcela =1;
		for(Object[] registro : registros) {
			String nDuplicata = null;
    		String vencimento = null;
    		String valor = null;
    		// The installment number is the sequence number, not the stored duplicata column. It
    		// is left-padded to three digits: 1 becomes "0001" and is cut from the left to "001";
    		// 12 becomes "00012" and then "012".
    		nDuplicata = Uteis.texto2NFe(("000" + nrParcela++), Integer.valueOf(3), Uteis.TipoTruncaFrase.ESQUERDA);
    		Object dataVencimento = registro[1];
    		if (dataVencimento == null)	{
    			armazenaErros("NFe id=" + nfId + " parcela com data de vencimento vazia.");
    		} else {
    			vencimento = Uteis.dateFormate(((Date)dataVencimento), "yyyy-MM-dd");
    		}
    		Object valorDuplicata = registro[2];
    		if (valorDuplicata == null)	{
    			armazenaErros("NFe id=" + nfId + " parcela com valor vazio.");
    		} else {
    			valor = Uteis.decimalFormate(valorDuplicata, "0.00");
    		}

    		// erroArmazenado is static and may have been set by an earlier step of the same note.
    		// Once any error is stored, the whole <cobr> block is dropped instead of emitting
    		// partial installments.
    		if (erroArmazenado && ((nDuplicata != null) || (vencimento != null) || (valor != null))) return null;

    		TNFe.InfNFe.Cobr.Dup dup = getParcela(nDuplicata, vencimento, valor);
			if (dup != null) cobr.getDup().add(dup);
		}

		// The group is omitted when it has neither an invoice nor any installment.
		if (null == cobr.getFat() && cobr.getDup().isEmpty()) return null;

		return cobr;
	}

	private static TNFe.InfNFe.Cobr.Fat getFatura(ResultSet rst) throws SQLException {
		// <cobr><fat></fat>
		TNFe.InfNFe.Cobr.Fat fat = new TNFe.InfNFe.Cobr.Fat() ;

		// <cobr><fat><nFat>
		String nFat = rst.getString("NFNumNota");
		// In debug mode a missing note number is replaced by a placeholder, so the invoice group
		// is still produced.
		if (debug && nFat == null) nFat = "999999999";
		if (nFat != null && ! nFat.isEmpty()) fat.setNFat(nFat);

		// <cobr><fat><vOrig>
		String vOrig = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFValorNota")), 2);
		if (! rst.wasNull()) {
			if (! vOrig.isEmpty()) fat.setVOrig(vOrig);
		}

		// <cobr><fat><vDesc>
		String vDesc = Uteis.decimalFormate(Double.valueOf(rst.getDouble("FatValorDesc")), 2);
		// vDesc is always set, at least to "0.00". Because of this, the all-null check below never
		// matches and this method always returns a Fat.
		if (rst.wasNull() || vDesc.isEmpty()) vDesc = "0.00";
		fat.setVDesc(vDesc);

		// <cobr><fat><vLiq>
		String vLiq = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFValorFatura")), 2);
		if (! rst.wasNull()) {
			if (! vLiq.isEmpty()) fat.setVLiq(vLiq);
		}

		if ((fat.getNFat() == null) && (fat.getVOrig() == null) &&
				(fat.getVDesc() == null) && (fat.getVLiq() == null)) return null;

		return fat;
	}

	private static TNFe.InfNFe.Cobr.Dup getParcela(String nDup, String dVenc, String vDup) {
		TNFe.InfNFe.Cobr.Dup dup = new TNFe.InfNFe.Cobr.Dup() ;

		if (nDup != null && ! nDup.isEmpty()) dup.setNDup(nDup);
		if (dVenc != null) dup.setDVenc(dVenc);
		if (vDup != null && ! vDup.isEmpty()) dup.setVDup(vDup);

		if ((dup.getNDup() == null) && (dup.getDVenc() == null) && (dup.getVDup() == null)) return null;

		return dup;
	}

	private static TNFe.InfNFe.Pag getDadosPagamento(ResultSet rst, int nfId, String tPag) throws SQLException {
		TNFe.InfNFe.Pag pag = new TNFe.InfNFe.Pag();
		// A payment type of "90" skips the lookup entirely. The fallback below then emits a single
		// detPag with tPag 90 and vPag 0.00.
		if (tPag == null || ! tPag.equalsIgnoreCase("90")) {
			String query = "SELECT NULL Forma, NFsDValor, NULL CNPJ, NULL Bandeira, NULL Autorizacao, NULL TipoIntegracaoPagto FROM NFsDuplicatas (NOLOCK) WHERE NFsDNFID=" + nfId;
			// The columns are probed so the same six-column layout (Forma, valor, CNPJ, Bandeira,
			// Autorizacao, TipoIntegracaoPagto) is kept whatever the table version. The row
			// indexes below depend on this order.
			if (campoExiste("NFsDuplicatas", "NFsDFormaPagto")) {
				if (campoExiste("NFsDuplicatas", "NFsDTpIntegra"))
					query = "SELECT NFsDFormaPagto Forma, NFsDValor, NFsDCreCNPJ CNPJ, NFsDCodBandeira Bandeira, NFsDAutorizacao Autorizacao, NFsDTpIntegra TipoIntegracaoPagto FROM NFsDuplicatas (NOLOCK) WHERE NFsDNFID=" + nfId;
				else
					query = "SELECT NFsDFormaPagto Forma, NFsDValor, NFsDCreCNPJ CNPJ, NFsDCodBandeira Bandeira, NFsDAutorizacao Autorizacao, NULL TipoIntegracaoPagto FROM NFsDuplicatas (NOLOCK) WHERE NFsDNFID=" + nfId;
			}
			ArrayList<Object[]> registros = readRegistrosToArrayListOfArray(query, null);
			if (registros != null && registros.size() > 0) {
				for(Object[] registro : registros) {
					// <pag><detPag>
					TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();

					// <pag><detPag><tPag>
					String formaPagto = (String)registro[0];
					// A form of payment read from a row replaces tPag and is kept for the
					// following rows. A row without its own form inherits the previous row's type,
					// or "99" if there is none.
					if (formaPagto != null && ! formaPagto.isEmpty()) tPag = formaPagto;
					if (tPag == null) tPag = "99";

					// The check looks for the code as a substring of the list. For example, "01"
					// is found at index 0, and anything not found gives -1 and an error.
					if (0 > "01,02,03,04,05,10,11,12,13,15,16,17,18,19,90,99".indexOf(tPag))
						armazenaErros("Forma de pagamento inválida.");
					detPag.setTPag(tPag);

					// <pag><detPag><vPag>
					BigDecimal valor = (BigDecimal) registro[1];
					String vPag = (valor != null) ? Uteis.decimalFormate(Double.valueOf(valor.doubleValue()), 2) : null;
					if (vPag == null || vPag.isEmpty()) vPag = "0.00";
					detPag.setVPag(vPag);

					// <pag><detPag><card>
					if (tPag != null && 0 <= "03,04,05".indexOf(tPag)) {
						TNFe.InfNFe.Pag.DetPag.Card card = new TNFe.InfNFe.Pag.DetPag.Card();

						// <pag><detPag><card><tpIntegra>
						Integer tpIntegra = (Integer)registro[5];
						card.setTpIntegra(tpIntegra + "");

						// <pag><detPag><card><CNPJ>
						String CNPJ = (String)registro[2];
						if (CNPJ != null && ! CNPJ.isEmpty()) card.setCNPJ(CNPJ);

						// <pag><detPag><card><tBand>
						String tBand = (String)registro[3];
						if (tBand != null && ! tBand.isEmpty()) card.setTBand(tBand);

						// <pag><detPag><card><cAut>
						String cAut = (String)registro[4];
						if (cAut != null && ! cAut.isEmpty()) card.setCAut(cAut);

						detPag.setCard(card);
					}

					pag.getDetPag().add(detPag);
				}
			}
		}

		// At least one detPag is always returned. When there are no rows, it carries the given
		// tPag (or "90" when none was given) with value 0.00.
		if (pag.getDetPag().size() == 0) {
			if (tPag == null) tPag = "90";
			TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
			detPag.setTPag(tPag);
			detPag.setVPag("0.00");
			pag.getDetPag().add(detPag);
		}

		return pag;
	}

	private static TNFe.InfNFe.InfAdic getInfAdic(ResultSet rst) throws SQLException {
		TNFe.InfNFe.InfAdic infAdic = new TNFe.InfNFe.InfAdic();

		// <infAdic><infAdFisco>
		String infAdFisco = rst.getString("NFDadosAdicionais");
		if (infAdFisco != null) {
			infAdFisco = Uteis.texto2NFe(infAdFisco, Integer.valueOf(2000));
			if (! infAdFisco.isEmpty()) infAdic.setInfAdFisco(infAdFisco);
		}

		// <infAdic><infCpl>
		String infCpl = rst.getString("NFInfoComplementar");
		if (infCpl != null) {
			infCpl = Uteis.texto2NFe(infCpl, Integer.valueOf(5000));
			if (! infCpl.isEmpty()) infAdic.setInfCpl(infCpl);
		}

		// obsCont is never filled here, so in practice the group is dropped only when both text
		// fields are empty.
		if ((infAdic.getInfAdFisco() == null) &&
				(infAdic.getInfCpl() == null) &&
				(infAdic.getObsCont().isEmpty())) return null;

		return infAdic;
	}

	private static TNFe.InfNFe.InfIntermed getInfIntermed(ResultSet rst) throws SQLException {
		// <infIntermed>
		TNFe.InfNFe.InfIntermed infIntermed = new TNFe.InfNFe.InfIntermed();

		// <infIntermed><CNPJ>
		String iLocal = rst.getString("NFIntermedCNPJ");
		if (iLocal != null) {
			infIntermed.setCNPJ(iLocal);
		}

		// <infIntermed><idCadIntTran>
		iLocal = rst.getString("NFIdCadIntTran");
		if (iLocal != null) {
			infIntermed.setIdCadIntTran(iLocal);
		}

		// Only non-null values are copied; an empty string still creates the group.
		if ((infIntermed.getCNPJ() == null) && (infIntermed.getIdCadIntTran() == null)) return null;

		return infIntermed;
	}

	public static void removeJAXBContexts(Servico servico) {
        if (jaxbContexts == null) return;
        jaxbContexts.remove(servico);
	}

	/**
	 * The map is created lazily. A failed context creation leaves any previous entry for the
	 * service unchanged.
	 */
	public static void setJAXBContexts(Servico servico, Class<?> classe) {
        if (jaxbContexts == null) {
        	jaxbContexts = new HashMap<Servico, JAXBContext>();
        }
        JAXBContext jaxbContext = getJAXBContext(classe);
        if (jaxbContext != null)
        	jaxbContexts.put(servico, jaxbContext);
	}

	public static JAXBContext getJAXBContext(Servico servico) {
        if (jaxbContexts == null) return null;
        return jaxbContexts.get(servico);
	}

	/**
	 * The context is cached per service. With no service set, a new context for the base NFe
	 * factory is created on every call and is not cached.
	 */
	public static JAXBContext getJAXBContext() {
		Servico servico = getServico();
		JAXBContext jaxbContext = getJAXBContext(servico);
		if (jaxbContext != null) return jaxbContext;

		Class<?> classe = br.inf.portalfiscal.nfe.ObjectFactory.class ;

		if (servico == null) {
			jaxbContext = getJAXBContext(classe);
		}
		else {
			switch (servico) {
			case NFESTATUSSERVICO:
				classe = br.inf.portalfiscal.servicos.consultastatus.ObjectFactory.class;
				break;
			case NFEAUTORIZACAO:
				classe = br.inf.portalfiscal.nfe.ObjectFactory.class;
				break;
			case NFERETAUTORIZACAO:
				classe = br.inf.portalfiscal.nfe.ObjectFactory.class;
				break;
			case NFECONSULTAPROTOCOLO:
				classe = br.inf.portalfiscal.nfe.ObjectFactory.class;
				break;
			case NFEINUTILIZACAO:
				classe = br.inf.portalfiscal.inutilizacao.ObjectFactory.class;
				break;
			case CADCONSULTACADASTRO:
				classe = br.inf.portalfiscal.nfe.ObjectFactory.class;
				break;
			case NFERECEPCAOEVENTO:
				classe = br.inf.portalfiscal.eventos.generico.ObjectFactory.class;
				break;
			case NFEDISTRIBUICAODFE:
				classe = br.inf.portalfiscal.nfe.consulta.dfe.ObjectFactory.class;
				break;
			default:
				classe = br.inf.portalfiscal.nfe.ObjectFactory.class ;
				break;
			}

			// If context creation fails, nothing is stored and this returns null; the next call
			// tries again.
			setJAXBContexts(servico, classe);
			jaxbContext = getJAXBContext(servico);
		}

		return jaxbContext;
	}

	/**
	 * On failure the error is shown to the user and null is returned instead of throwing.
	 */
	public static JAXBContext getJAXBContext(Class<?> classe) {
        if (classe == null) return null;
        try {
        	return JAXBContext.newInstance(classe);
    	} catch (JAXBException error) {
    		showMessage("Erro: " + error.getErrorCode() + " - " + error.getMessage() , "NFe", JOptionPane.ERROR_MESSAGE);
    		error.printStackTrace();
    	}

		return null;
	}

	/**
	 * This overload always passes true for the last argument of the five-argument request.
	 */
	public static Object request(Object object, String verDados, Servico servico, String fileName) {
		return request(object, verDados, servico, fileName, true);
	}
}
