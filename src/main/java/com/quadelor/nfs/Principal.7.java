package com.quadelor.nfs;

import br.inf.portalfiscal.nfe.TLocal;
import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.nfs.nfe.NFe;
import com.quadelor.uteis.Uteis;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Gerador de arquivo xml para Nota Fiscal Eletrônica (NFe) e <br> Nota Fiscal
 * de Consumidor (NFc-e).
 */
public class Principal {

	private static NFe nfe;
	private static int nfId, filialId;
	private static TipoCFOP tipoCFOP;
	private static boolean erroArmazenado, debug;
	private static PreparedStatement preparedStatementNFs;
	private static String MODELO_NOTA,
			INDICADOR_PRESENCA_COMPRADOR,
			INDICADOR_INTERMEDIADOR;

	private static TNFe.InfNFe getInfNFe(boolean preencheCampos) throws SQLException {
		
		// The shared statement is bound to the current nfId. The static fields it reads must be
		// set before this call.
		preparedStatementNFs.setInt(1, nfId);
		ResultSet rst = preparedStatementNFs.executeQuery();
		if(!rst.next()) {
			armazenaErros("NFe id=" + nfId + ", não foi possível obter os dados desta nota.");
			return null;
		} // if
		
		// valida tipo de emissão
		String tpEmissao = getTipoEmissao();
		if(tpEmissao == null) tpEmissao = "1"; 
		// The tags around each code stop partial matches, so "12" is rejected. Types 1 to 7 and 9
		// are accepted. An invalid type is recorded as an error but building continues.
		if(!"<<1>><<2>><<3>><<4>><<5>><<6>><<7>><<9>>".contains("<<" + tpEmissao + ">>"))
			armazenaErros("NF id=" + nfId + ", código da forma de emissão da NFe inválido.");
		setTipoEmissao(tpEmissao);

		// 1. ************************************************ Dados da NFe
		TNFe.InfNFe infNFe = new TNFe.InfNFe();
		nfe.setInfNFe(infNFe);
		infNFe.setVersao("4.00");
		
		// verifica qual o modelo de nota esta sendo usado
		MODELO_NOTA = rst.getString("NFModeloNota");
		INDICADOR_PRESENCA_COMPRADOR = rst.getString("NFCodPresencaComprador");
		// This column is read only where the table has it. Otherwise the previous static value is
		// kept.
		if(campoExiste("NFs", "NFCodIndIntermed"))
			INDICADOR_INTERMEDIADOR = rst.getString("NFCodIndIntermed");
			
		// getIde pode inserir campos no infNFe (NFe)
		TNFe.InfNFe.Ide ide = getIde(rst, infNFe, preencheCampos); // 1.1 ide = Identificação da NF-e, campo obrigatório
		if(ide != null) infNFe.setIde(ide);

		TNFe.InfNFe.Emit emit = getEmit(rst); // 1.2 emit = Identificação do Emitente da NF-e
		if(emit != null) infNFe.setEmit(emit);

		TNFe.InfNFe.Dest dest = getDest(rst); // 1.4 dest = Identificação do Destinatário da NF-e
		if(dest != null) infNFe.setDest(dest);

		TLocal localRetirada = getLocalRetirada(rst); // 1.5 retira=Identificação do Local de Retirada.
		if (localRetirada != null) infNFe.setRetirada(localRetirada);

		TLocal localEntrega = getLocalEntrega(rst); // 1.5 entrega = Identificação do Local de Entrega
		if(localEntrega != null) infNFe.setEntrega(localEntrega);

		// 1.7 Autorização NFe (vide 1.7.1 layout NFe)
		if(campoExiste("AutorizacaoXmls", "AutorizacaoXml")) {
			String query =
					"SELECT AutorizacaoXml"
							+ " FROM AutorizacaoXmls (NOLOCK)"
							+ " WHERE ISNULL(AutXFilialID, ?)=?"
							+ " AND AutXAtivo=1";
			ArrayList<Object[]> registros =
					readRegistrosToArrayListOfArray(query, new Object[]{filialId, filialId});
			if(registros != null) {
				for(Object[] registro : registros) {
					TNFe.InfNFe.AutXML autXML = new TNFe.InfNFe.AutXML();
					String nrDoc = (String) registro[0];
					// Only 11-character (CPF) or 14-character (CNPJ) entries are used. Any other
					// length is skipped silently.
					if((nrDoc == null) || ((nrDoc != null) && (nrDoc.length() != 14) && (nrDoc.length() != 11))) {
						continue;
					} // if
					if(nrDoc.length() == 11) {
						autXML.setCPF(nrDoc);
					} else if(nrDoc.length() == 14) {
						autXML.setCNPJ(nrDoc);
					} // if
					infNFe.getAutXML().add(autXML);
					// At most ten authorized documents are added. Extra rows are ignored.
					if(infNFe.getAutXML().size() >= 10) { // permissão de até dez autorizadores
						break;
					} // if
				} // for registros
			} // if resultado da leitura dos autorizadores de download do xml
		} // 1.7 campoExiste AutorizacaoXmls AutorizacaoXml
			
		// 1.8 pegar todos os itens (produtos e serviços) da nota juntamente com os seus impostos
		if(!getItems(infNFe)) {
			return null;
		} // if

		// 1.18 Totais da NF-e total = Área de Totais da NF-e
		TNFe.InfNFe.Total total = getTotal(rst);
		if(total != null) infNFe.setTotal(total); // 1.18 Totais

		// 1.28 Informações do transporte
		TNFe.InfNFe.Transp transp = getTransporte(rst);
		if(transp != null) infNFe.setTransp(transp);

		// 1.30 Informações Adicionais
		TNFe.InfNFe.InfAdic infAdic = getInfAdic(rst);
		if(infAdic != null) infNFe.setInfAdic(infAdic); 

		// 1.30a Intermediador da transação
		// verifica se existe o campo na tabela
		if(campoExiste("NFs", "NFIntermedCNPJ")) {
			TNFe.InfNFe.InfIntermed infIntermed = getInfIntermed(rst);
			if(infIntermed != null) infNFe.setInfIntermed(infIntermed);
		} // 1.30a

		// 1.32 Finalidade da emissão da NF-e getFinalidade
		String finalidade = getFinalidade(); // Finalidade (1 Normal NFe; 2 Complementar; 3 Ajuste; 4 Devolução;)
		// A missing finalidade aborts with null and leaves rst open.
		if(finalidade == null) return null;

		int faturaID = rst.getInt("NFFaturaID");
		String tPag = null;
		if(campoExiste("NFs", "NFTipoPagamento"))
			tPag = rst.getString("NFTipoPagamento");
		
		// Se a NF-e for de ajuste ou de devolução o tipo de pagamento é "90"
		if("3,4".contains(finalidade)) { // finalidade == tipo reajuste de preço ou devolução de mercadoria
			tPag = "90";
		} //if

		// Se a nota for complementar não coloca a tag cobr
		if(!finalidade.equals("2")) { // nota complementar
			// 1.26 Informações de cobrança cobr = Dados da Cobrança da NF-e
			if((faturaID > 0) && ("55".contains(MODELO_NOTA))) {
				TNFe.InfNFe.Cobr cobr = getDadosCobranca(rst, nfId);
				if(cobr != null) {
					infNFe.setCobr(cobr);
				} // if cobr
			} // if N Fatura e Nota NFe
		} // if

		// 1.1 Dados do Pagamento pag = Informações de Pagamento
		TNFe.InfNFe.Pag pag = getDadosPagamento(rst, nfId, tPag);
		if(pag != null) infNFe.setPag(pag);


		// 1.32.1 infRespTec = Informações do Responsável Técnico
		if((getRespTecnico().getCNPJ() != null) && (!getRespTecnico().getCNPJ().isEmpty())) {
			infNFe.setInfRespTec(getRespTecnico());
		} // if Responsável Técnico

		// 1.32 Exportação
		if(tipoCFOP == TipoCFOP.Exportacao) {
			TNFe.InfNFe.Exporta exporta = new TNFe.InfNFe.Exporta();
			String uf = rst.getString("NFUFEmbarque"); // UF
			if((uf != null) && (!uf.isEmpty())) {
				exporta.setUFSaidaPais(getTUfEmi(uf, "UF de Embarque"));
			} // if UF
			if(exporta.getUFSaidaPais() == null)
				armazenaErros("NFe id=" + nfId + ", sigla da uf do local de embarque não informado. (exportação)");
			exporta.setXLocExporta(rst.getString("NFLocalEmbarque")); // Local de Embarque
			if(exporta.getXLocExporta() == null) armazenaErros("NFe id=" + nfId + ", local de embarque não informado. (exportação)");
			exporta.setXLocDespacho(rst.getString("NFLocalDespacho")); // Local de Despacho
			if(exporta.getXLocDespacho() == null) armazenaErros("NFe id=" + nfId + ", Descrição do local de despacho não informado. (exportação)");
			// The export block is attached when either the UF or the shipping place is present,
			// even if errors were recorded.
			if(exporta.getUFSaidaPais() != null || exporta.getXLocExporta() != null)
				infNFe.setExporta(exporta);
		} // fim 1.32

		closeResultSet(rst);
		// Errors recorded anywhere along the way, including in the helpers, discard the whole
		// result.
		if(erroArmazenado) return null;
		return infNFe;
	} // getInfNFe

	public static String montaChaveNFe(ResultSet rst) throws SQLException {
		String cUF = getCodigoUF(getUfEmitente());
		if(cUF == null) return null;

		// data de emissão da nota
		Date dtEmissao = rst.getDate("NFDataEmissao");
		// In debug mode, a missing date or number is replaced so a key can still be built.
		if(debug && dtEmissao == null) dtEmissao = new Date();

		if(dtEmissao == null) return null;
		String cnpj = getCnpjEmitente();
		if(cnpj == null) return null;
		// The tag markers stop partial matches, so only models 55 and 65 pass.
		if (!"<<55>>,<<65>>".contains("<<" + MODELO_NOTA + ">>"))
			return null; // modelo NFe/NFC-e
        String nfNumSerie = rst.getString("NFSerieNota");
		// wasNull reflects the getString call just above, so this check must directly follow it.
		if(rst.wasNull()) nfNumSerie = "1"; // serie da nota não informada

        // emissão tipo 3: série na faixa 900
		if(getTipoEmissao().equals("3")) {
			if(!nfNumSerie.startsWith("9"))
				nfNumSerie = String.valueOf(900 + Integer.valueOf(nfNumSerie));
		} // if

		String numNota = rst.getString("NFNumNota");
		if(debug && numNota == null) numNota = "999999999";
		if(numNota == null) return null;

		String tpEmissao = getTipoEmissao();
		if(tpEmissao == null) tpEmissao = "1";
		String cNF = rst.getString("NF_ID");

        // The key is built in this fixed order: UF code, emission yyMM, 14-digit CNPJ, model,
        // 3-digit series, 9-digit number, emission type, then 8 digits from NF_ID. Zero prefixes
        // with left truncation pad each field to its width, so an 18-digit CNPJ string keeps its
        // last 14.
        String chNFeAux = cUF + Uteis.dateFormate(dtEmissao, "yyMM") +
				Uteis.texto2NFe("00000000000000" + Uteis.soNumeros(cnpj), 14, Uteis.TipoTruncaFrase.ESQUERDA) +
				MODELO_NOTA +
				Uteis.texto2NFe("000" + nfNumSerie, 3, Uteis.TipoTruncaFrase.ESQUERDA) +
				Uteis.texto2NFe("000000000" + numNota, 9, Uteis.TipoTruncaFrase.ESQUERDA) +
				tpEmissao + Uteis.texto2NFe("00000000" + cNF , 8, Uteis.TipoTruncaFrase.ESQUERDA);
		// The check digit is computed over the 43 characters built above and appended as the 44th.
		chNFeAux += calcDv(chNFeAux);

		// chave de acesso atualmente gravada no banco de dados
		String chNFe = rst.getString("NFchNFe");
		Integer statuId = rst.getInt("NFStatusProcessadoID");
		Object[] registro =
				readRegistroUnicoToArray("SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=?", new Object[] { statuId });
		String cStat = (registro == null ? null : (String) registro[0]);
		String strSQL;
		// grava a nova chave se ainda não existir ou se for diferente e a nota não estiver autorizada (cStat 100)
		if(((chNFe == null) && (chNFeAux != null)) || (
				(!chNFeAux.equalsIgnoreCase(chNFe)) && (
						(cStat == null) || ((cStat != null) && (!cStat.equals("100")))
				))) {
			chNFe = chNFeAux;
			strSQL = "UPDATE NFs SET NFchNFe=?\n"
					+ "  WHERE NF_ID=?";
			if(!executaSQL(strSQL, new Object[] {chNFe, nfId})) {
				return null;
			} // if erro
		} // if
        return chNFe;
	} // montaChaveNFe

	/**
	 * Obtém o dígito verificador (DV)
	 * @param chave chave de acesso sem o dígito verificador
	 * @return number - dígito verificador (DV)
	 */
	public static String calcDv(String chave) {
		byte nPeso = 2;
		int soma = 0;
		// percorre a chave da direita para a esquerda com pesos de 2 a 9
		for (byte i = (byte) chave.length(); i > 0; i--) {
			if (nPeso > 9) nPeso = 2;
			soma += (Integer.parseInt(chave.substring(i-1, i)) * nPeso++);
		} // for
		int dv = soma % 11;
		// Remainders 0 and 1 both give digit 0, so the result is always a single digit from 0 to
		// 9. Example: if soma % 11 is 3, the digit is 8.
		if(dv <= 1) {
			dv = 0;
		} else {
			dv = 11 - dv;
		} // if
		return String.valueOf(dv);
	} // calcDv

	private enum TipoCFOP {Importacao, Estadual, 
		InterEstadual, Exportacao
	} // TipoCFOP
}
