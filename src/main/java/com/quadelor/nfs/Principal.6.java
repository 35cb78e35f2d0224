package com.quadelor.nfs;
import br.inf.portalfiscal.nfe.TEndereco;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.consulta.cadastro.TConsCad;
import br.inf.portalfiscal.nfe.consulta.cadastro.TRetConsCad;
import br.inf.portalfiscal.nfe.consulta.cadastro.TUfCons;
import br.inf.portalfiscal.nfe.consulta.dfe.DistDFeInt;
import br.inf.portalfiscal.nfe.consulta.dfe.RetDistDFeInt;
import br.inf.portalfiscal.servicos.consultastatus.TConsStatServ;
import br.inf.portalfiscal.servicos.consultastatus.TRetConsStatServ;
import com.quadelor.nfs.nfe.NFe;
import com.quadelor.nfs.nfe.NFeServicos;
import com.quadelor.uteis.Uteis;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class Principal {

	private static NFe nfe;
	private static boolean consCadastroMostraMsg = true;
	private static boolean erroCritico;
	private static boolean erroArmazenado;
	private static boolean usarTabelaNFesDadosServico;
	private static HashMap<String, NFeServicos.SefazServicos> servicosBySefaz;
	// Kept sorted: searched with Arrays.binarySearch
	private static String[] UFsSVRS = { "AC", "AL", "AM", "AP", "DF", "MS", "PB", "RJ", "RO", "RR", "SC", "SE", "TO" };
	/**
	 * Also searched with Arrays.binarySearch, so it must stay sorted; an unsorted entry can make a
	 * UF silently fall through to its own code.
	 */
	private static String[] UFsSVAN = { "CE", "ES", "MA", "PA", "PI", "RN" };

	private enum NomeOperacaoSoapAction {
		NFESTATUSSERVICO("nfeStatusServicoNF"), NFEAUTORIZACAOLOTE("nfeAutorizacaoLote"), NFERETAUTORIZACAOLOTE(
				"NFeRetAutorizacaoLote"), NFECONSULTANF(
						"nfeConsultaNF"), NFEINUTILIZACAO("nfeInutilizacaoNF"), CONSULTACADASTRO(
								"consultaCadastro"), NFERECEPCAOEVENTO("nfeRecepcaoEventoNF"), NFEDISTRIBUICAODFE(
										"nfeDistDFeInteresse");

		private String nome;

		private NomeOperacaoSoapAction(String nomeSoapAction) {
			this.nome = nomeSoapAction;
		}

		public String getNome() {
			return this.nome;
		}
	}

	public static enum Servico {
		NFESTATUSSERVICO("NFeStatusServico"), NFEAUTORIZACAO("NFeAutorizacao"), NFERETAUTORIZACAO(
				"NFeRetAutorizacao"), NFECONSULTAPROTOCOLO(
						"NFeConsultaProtocolo"), NFEINUTILIZACAO("NFeInutilizacao"), CADCONSULTACADASTRO(
								"CadConsultaCadastro"), NFERECEPCAOEVENTO(
										"NFeRecepcaoEvento"), NFEDISTRIBUICAODFE("NFeDistribuicaoDFe");

		private String nome;

		private Servico(String nomeServico) {
			this.nome = nomeServico;
		}

		public String getNome() {
			return this.nome;
		}
	}

	public static TRetConsCad getConsCadastro(String uf, String ie, String cnpj, String cpf) {
		TConsCad consCad = new TConsCad();

		consCad.setVersao("2.00");

		TConsCad.InfCons infCons = new TConsCad.InfCons();

		infCons.setXServ("CONS-CAD");
		// Sets the UF used to pick the authorizer before the request; TUfCons.fromValue throws on
		// a UF it does not know.
		setUfSefaz(uf);
		infCons.setUF(TUfCons.fromValue(uf));
		infCons.setIE(ie);
		infCons.setCNPJ(cnpj);
		infCons.setCPF(cpf);

		consCad.setInfCons(infCons);

		// Returns null on failure; a reply without InfCons shows a message and also yields null,
		// so callers only ever receive replies with InfCons.
		TRetConsCad retConsCad = (TRetConsCad) Principal.request(consCad, "2.00", Servico.CADCONSULTACADASTRO, null,
				false);

		if (retConsCad == null) {
			return null;
		}

		TRetConsCad.InfCons retInfCon = retConsCad.getInfCons();

		if (retInfCon == null) {
			showMessage("Não foi possível obter o retorno", "Consulta Cadastro", 1);
			return null;
		}

		return retConsCad;
	}

	/**
	 * With isIE false the document is told apart only by length: 14 digits as CNPJ, 11 as CPF,
	 * anything else returns null without a request.
	 */
	public static String consCadastro(String uf, String nrDoc, boolean isIE) {
		if (isIE)
			return consCadastro(uf, nrDoc, null, null);
		return consCadastro(uf, nrDoc);
	}

	public static String consCadastro(String uf, String nrDoc) {
		if ((nrDoc == null) || nrDoc.isEmpty())
			return null;

		if ((nrDoc.length() == 11) || (nrDoc.length() == 14)) {
			if (nrDoc.length() == 14)
				return consCadastro(uf, null, nrDoc, null);
			if (nrDoc.length() == 11) {
				return consCadastro(uf, null, null, nrDoc);
			}
		}

		return null;
	}

	public static String consCadastro(String uf, String ie, String cnpj, String cpf) {
		TRetConsCad retConsCad = getConsCadastro(uf, ie, cnpj, cpf);
		if (retConsCad == null) {
			return null;
		}
		TRetConsCad.InfCons retInfCon = retConsCad.getInfCons();

		// Only cStat 111 and 112 produce the JSON text; any other status returns "cStat-xMotivo",
		// e.g. "259-Rejeicao", and shows it while consCadastroMostraMsg is true.
		if ((retInfCon.getCStat().equals("111")) || (retInfCon.getCStat().equals("112"))) {
			StringBuilder sbDados = new StringBuilder();
			sbDados.append("{");
			if (retInfCon.getDhCons() == null)
				Uteis.appendSBFmtJSon(sbDados, "DhCons", null, null, null);
			else {
				Uteis.appendSBFmtJSon(sbDados, "DhCons", retInfCon.getDhCons().toString(), null, null);
			}

			Uteis.appendSBFmtJSon(sbDados, "CStat", retInfCon.getCStat());
			Uteis.appendSBFmtJSon(sbDados, "XMotivo", retInfCon.getXMotivo());

			Uteis.appendSBFmtJSon(sbDados, "CNPJConsultado", retInfCon.getCNPJ());
			// Each InfCad opens a "Situacao Cadastral" object that the closing brace after the
			// address shuts; the address gets its own inner brace only when present.
			for (Iterator<TRetConsCad.InfCons.InfCad> localIterator = retInfCon.getInfCad().iterator(); localIterator
					.hasNext();) {
				TRetConsCad.InfCons.InfCad infcad = localIterator.next();

				Uteis.appendSBFmtJSon(sbDados, "Situacao Cadastral", "{");
				Uteis.appendSBFmtJSon(sbDados, "CSit", infcad.getCSit(), null, null);
				if (infcad.getDBaixa() == null) {
					Uteis.appendSBFmtJSon(sbDados, "DBaixa", null);
				} else {
					Uteis.appendSBFmtJSon(sbDados, "DBaixa", infcad.getDBaixa().toString());
				}

				if (infcad.getDIniAtiv() == null) {
					Uteis.appendSBFmtJSon(sbDados, "DIniAtiv", null);
				} else {
					Uteis.appendSBFmtJSon(sbDados, "DIniAtiv", infcad.getDIniAtiv().toString());
				}

				if (infcad.getDUltSit() == null) {
					Uteis.appendSBFmtJSon(sbDados, "DUltSit", null);
				} else {
					Uteis.appendSBFmtJSon(sbDados, "DUltSit", infcad.getDUltSit().toString());
				}

				Uteis.appendSBFmtJSon(sbDados, "IEAtual", infcad.getIEAtual());
				Uteis.appendSBFmtJSon(sbDados, "IEUnica", infcad.getIEUnica());
				Uteis.appendSBFmtJSon(sbDados, "IndCredNFe", infcad.getIndCredNFe());
				Uteis.appendSBFmtJSon(sbDados, "IndCredCTe", infcad.getIndCredCTe());
				Uteis.appendSBFmtJSon(sbDados, "XRegApur", infcad.getXRegApur());
				Uteis.appendSBFmtJSon(sbDados, "XNome", infcad.getXNome());
				Uteis.appendSBFmtJSon(sbDados, "XFant", infcad.getXFant());
				Uteis.appendSBFmtJSon(sbDados, "CNPJ", infcad.getCNPJ());
				Uteis.appendSBFmtJSon(sbDados, "CPF", infcad.getCPF());
				Uteis.appendSBFmtJSon(sbDados, "IE", infcad.getIE());
				Uteis.appendSBFmtJSon(sbDados, "CNAE", infcad.getCNAE());
				if (infcad.getUF() == null) {
					Uteis.appendSBFmtJSon(sbDados, "UF", null);
				} else {
					Uteis.appendSBFmtJSon(sbDados, "UF", infcad.getUF().toString());
				}

				TEndereco endereco = infcad.getEnder();
				if (endereco != null) {
					Uteis.appendSBFmtJSon(sbDados, "Endereco", "{");
					Uteis.appendSBFmtJSon(sbDados, "Fone", endereco.getFone(), null, null);
					Uteis.appendSBFmtJSon(sbDados, "CEP", endereco.getCEP());
					Uteis.appendSBFmtJSon(sbDados, "XLgr", endereco.getXLgr());
					Uteis.appendSBFmtJSon(sbDados, "Nro", endereco.getNro());
					Uteis.appendSBFmtJSon(sbDados, "XCpl", endereco.getXCpl());
					Uteis.appendSBFmtJSon(sbDados, "XBairro", endereco.getXBairro());
					Uteis.appendSBFmtJSon(sbDados, "XMun", endereco.getXMun());
					if (endereco.getUF() == null) {
						Uteis.appendSBFmtJSon(sbDados, "UF", null);
					} else {
						Uteis.appendSBFmtJSon(sbDados, "UF", endereco.getUF().toString());
					}
					Uteis.appendSBFmtJSon(sbDados, "XPais", endereco.getXPais());
					sbDados.append("}");
				}

				sbDados.append("}");
			}

			// Closes the outer object opened before DhCons, so the braces must stay balanced with
			// every nested "{" added above.
			sbDados.append("}");

			return sbDados.toString();
		}
		if (consCadastroMostraMsg) {
			showMessage(String.valueOf(retInfCon.getCStat()) + "-" + retInfCon.getXMotivo(), "Retorno Consulta Cadastro",
					1);
		}
		return String.valueOf(retInfCon.getCStat()) + "-" + retInfCon.getXMotivo();
	}

	public static boolean consStServico() {
		TRetConsStatServ retConsStServ = getRetConsStatServ();

		if (retConsStServ == null) {
			return false;
		}

		showMessage(retConsStServ.getXMotivo(), "NFe", 1);
		return true;
	}

	public static String getStServico() {
		TRetConsStatServ retConsStServ = getRetConsStatServ();
		if (retConsStServ == null) {
			return null;
		}
		return retConsStServ.getCStat();
	}

	public static TRetConsStatServ getRetConsStatServ() {
		TConsStatServ consStServ = new TConsStatServ();
		String codUF = null;

		// getCodigoUF uses DadosSEFAZ.valueOf, which throws IllegalArgumentException for an
		// unknown name and NullPointerException for null, so the null check only catches a
		// constant whose code is null.
		codUF = getCodigoUF(getUfSefaz());

		if (codUF == null) {
			return null;
		}
		consStServ.setVersao("4.00");
		String identAmbiente = getAmbiente();
		if (identAmbiente == null) {
			return null;
		}
		consStServ.setTpAmb(identAmbiente);

		consStServ.setCUF(codUF);

		consStServ.setXServ("STATUS");

		TRetConsStatServ retConsStServ = (TRetConsStatServ) request(consStServ, "4.00", Servico.NFESTATUSSERVICO, null,
				false);

		return retConsStServ;
	}

	public static RetDistDFeInt getRetDistDFeInt(String ufAutor, String chave, String cnpjCpf) {
		String identAmbiente = getAmbiente();
		if (identAmbiente == null) {
			return null;
		}

		DistDFeInt distDFeInt = new DistDFeInt();

		distDFeInt.setTpAmb(identAmbiente);
		distDFeInt.setCUFAutor(ufAutor);

		distDFeInt.setVersao("1.00");

		// A cnpjCpf of any length other than 14 or 11 is sent with neither CNPJ nor CPF set.
		if (cnpjCpf != null) {
			if (cnpjCpf.length() == 14)
				distDFeInt.setCNPJ(cnpjCpf);
			else if (cnpjCpf.length() == 11) {
				distDFeInt.setCPF(cnpjCpf);
			}
		}

		DistDFeInt.ConsChNFe consChNFe = new DistDFeInt.ConsChNFe();
		consChNFe.setChNFe(chave);

		distDFeInt.setConsChNFe(consChNFe);

		RetDistDFeInt retDistDFeInt = (RetDistDFeInt) request(distDFeInt, "1.00", Servico.NFEDISTRIBUICAODFE, null, false);

		return retDistDFeInt;
	}

	public static String getCodigoUF(String xUF) {
		return DadosSEFAZ.valueOf(xUF).getCodigoUF();
	}

	private static String getNameSpaceServico(Servico servico) {
		// The service name is appended as is, so Servico.getNome values must match the WSDL names
		// exactly.
		return "http://www.portalfiscal.inf.br/nfe/wsdl/" + servico.getNome();
	}

	// NomeOperacaoSoapAction is declared in the same order as Servico
	private static String getNomeOperacaoSoapAction(Servico servico) {
		// Servico.ordinal() indexes NomeOperacaoSoapAction.values(), so adding, removing or
		// reordering a constant in either enum maps services to the wrong SOAP action.
		return NomeOperacaoSoapAction.values()[servico.ordinal()].getNome();
	}

	private static NFeServicos.DadosServico getDadosServico(Servico servico, String tpEmissao) {
		NFeServicos.SefazServicos servicos = getSefazServicos(tpEmissao);
		return (NFeServicos.DadosServico) servicos.getDadosServicos().get(servico);
	}

	private static NFeServicos.SefazServicos getSefazServicos(String tpEmissao) {
		String siglaAutorizador = null;
		if (campoExiste("Filials", "FiNFeSiglaAutorizador")) {
			String query = "SELECT FiNFeSiglaAutorizador FROM Filials (NOLOCK) WHERE Filial_ID=?";
			Object[] registro = readRegistroUnicoToArray(query, new Object[] { getFilialID() });
			if (registro != null) {
				siglaAutorizador = (String) registro[0];
			}
		}
		if (siglaAutorizador == null) {
			siglaAutorizador = getUfSefaz();
		}
		if (siglaAutorizador == null) {
			return null;
		}

		// Emission types 4 and 6 go to SVC-AN, 7 to SVC-RS; otherwise the UF's authorizer
		if (!tpEmissao.equals("4") && !tpEmissao.equals("6")) {
			if (tpEmissao.equals("7")) {
				siglaAutorizador = "SVCRS";
			} else if (Arrays.binarySearch(UFsSVAN, siglaAutorizador) >= 0) {
				siglaAutorizador = "SVAN";
			} else if (Arrays.binarySearch(UFsSVRS, siglaAutorizador) >= 0) {
				siglaAutorizador = "SVRS";
			}
		} else {
			siglaAutorizador = "SVCAN";
		}

		// The map is built once and cached; a load that returns false still leaves an empty map
		// assigned, so later calls skip loading and find nothing.
		if (servicosBySefaz == null && !carregaDadosServico()) {
			return null;
		}

		// Returns null when no entry matches the sigla, and getDadosServico then throws
		// NullPointerException on it.
		NFeServicos.SefazServicos servicos = servicosBySefaz.get(siglaAutorizador);
		return servicos;
	}

	private static boolean carregaDadosServico() {
		// Assigned before loading, so a failed read leaves servicosBySefaz non-null but empty.
		servicosBySefaz = new HashMap<>();

		if (usarTabelaNFesDadosServico && objetoExiste("NFesDadosServicos")) {
			// The namespace and soapAction columns are read but never copied into DadosServico.
			String query = "SELECT NFesDadosServico servico, NDSSefaz sefaz, NDSRUrlProducao urlProducao, NDSRUrlHomologacao urlHomologacao, NDSRUrlNameSpace urlNameSpace, NDSRUrlSoapAction urlSoapAction FROM NFesDadosServicos WITH(NOLOCK)";
			ArrayList<Object[]> registros = readRegistrosToArrayListOfArray(query, null);
			if (registros == null) {
				return false;
			}

			for (Object[] registro : registros) {
				String sefaz = (String) registro[1];
				// Rows for one sefaz are merged into a single SefazServicos; a repeated servico
				// for the same sefaz overwrites the earlier row's URLs.
				NFeServicos.SefazServicos ufServicos = servicosBySefaz.get(sefaz);
				if (ufServicos == null) {
					ufServicos = new NFeServicos.SefazServicos();
					ufServicos.setSefaz(sefaz);
				}

				NFeServicos.DadosServico dadosServico = new NFeServicos.DadosServico();
				dadosServico.setUrlProducao((String) registro[2]);
				dadosServico.setUrlHomologacao((String) registro[3]);

				// The servico column holds the Servico ordinal
				Short indexServico = (Short) registro[0];
				ufServicos.setDadosServico(Servico.values()[indexServico.shortValue()], dadosServico);
				servicosBySefaz.put(sefaz, ufServicos);
			}

			return true;
		}

		// Fallback: one entry per DadosSEFAZ constant, keyed by its name, with URLs for
		// environment "1" (production) and "2" (homologation).
		for (DadosSEFAZ dadosSEFAZ : DadosSEFAZ.values()) {
			String sefaz = dadosSEFAZ.toString();
			NFeServicos.SefazServicos sefazServicos = servicosBySefaz.get(sefaz);
			if (sefazServicos == null) {
				sefazServicos = new NFeServicos.SefazServicos();
				sefazServicos.setSefaz(sefaz);
			}

			for (Servico servico : Servico.values()) {
				NFeServicos.DadosServico dadosServico = new NFeServicos.DadosServico();
				dadosServico.setUrlProducao(dadosSEFAZ.getUrlServico(servico, "1"));
				dadosServico.setUrlHomologacao(dadosSEFAZ.getUrlServico(servico, "2"));
				sefazServicos.setDadosServico(servico, dadosServico);
				// These two setters and the put do not depend on servico, so repeating them per
				// service only rewrites the same values.
				sefazServicos.setUrlConsultaNFCe(dadosSEFAZ.getUrlConsultaNFCe());
				sefazServicos.setUrlConsultaNFCeQRCode(dadosSEFAZ.getUrlConsultaQRCode());
				servicosBySefaz.put(sefaz, sefazServicos);
			}
		}

		return true;
	}

	public static TNFe getNFe() {
		return getNFe(false, false);
	}

	public static TNFe getNFe(boolean notificaErros) {
		return getNFe(notificaErros, false);
	}

	/**
	 * Resets the shared nfe and error flags on every call; these statics make concurrent calls
	 * overwrite each other.
	 */
	public static TNFe getNFe(boolean notificaErros, boolean preencheCampos) {
		nfe = new NFe();
		nfe.setRespTecnico(getRespTecnico());

		erroCritico = false;
		erroArmazenado = false;

		try {
			TNFe.InfNFe infNFe = getInfNFe(preencheCampos);
			// A null InfNFe means the build failed; errors are reported only when notificaErros is
			// true and no NFe is returned.
			if (infNFe == null) {
				if (notificaErros) {
					NotificaErros();
				}
				return null;
			}

			// Validation errors are stored but the NFe is still returned; only a SQLException
			// marks a critical error and returns null.
			if (!nfe.valida()) {
				armazenaErros(nfe.getErros());
			}
		} catch (SQLException e) {
			erroCritico = true;
			showMessage("Erro: " + e.getErrorCode() + " - " + e.getMessage(), "NFe", 0);
			e.printStackTrace();
			return null;
		}

		return nfe;
	}
}
