package com.quadelor.factory;

import br.inf.portalfiscal.cte.TInutCTe;
import br.inf.portalfiscal.inutilizacao.TInutNFe;

import com.quadelor.dfe.InutStatus;
import com.quadelor.dfe.Inutilizacao;
import com.quadelor.dfe.Manager;
import com.quadelor.dfe.Servico;
import com.quadelor.dfe.TipoDocumento;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeMap;

/**
 * Fábrica de objetos que representam as inutilizações de documentos fiscais na
 * SEFAZ.
 */
public class InutilizacaoFactory {

    ////////////////////////////////////////////////////////////////////////////
    // Membros públicos.
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Método utilizado para ler o banco de dados e criar um mapa de objetos
     * Inutilizacao indexados pelo seu ID. 
     * @param manager - Instância da classe Manager.
     * @param condicao - Condição para filtro e classificação.
     * @param tpDoc - Tipo de documento que será inutilizado NFE/CTE.
     * @return - Um mapa de objetos Inutilizacao.
     * @throws Exception.
     */
    public static TreeMap<Integer, Inutilizacao> readFromDb(Manager manager, String condicao, TipoDocumento tpDoc) throws Exception {
        // The TreeMap keeps entries ordered by ascending primary key; a repeated key would replace
        // the earlier entry.
        TreeMap<Integer, Inutilizacao> inutById = new TreeMap();
        // The condition text is placed after WHERE unchanged, so it must be a complete SQL
        // predicate and may also carry its own ORDER BY.
        String query = InutilizacaoFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;
        try {
            resultSet =  manager.dataSource.readFromDb(query);
           
            // One factory serves every row. Its create methods read whatever row the shared cursor
            // is on, so they may be called only after next() returns true.
            InutilizacaoFactory factory =
                new InutilizacaoFactory(resultSet, manager.isProducao, manager.autorizador, manager.emitCnpj);
            while (resultSet.next()) {
                int id = resultSet.getInt(priKeyName);
                if (manager.debugReadFromDb){
                    System.out.println("*** Lendo o registro da tabela Inutilizações!");
                }
                Inutilizacao inut = null;
                switch(tpDoc){
                    case NFE:
                        TInutNFe inutNFe = factory.createInutNFe();
                        inut = new Inutilizacao(id, inutNFe);
                        break;
                    case CTE:
                        TInutCTe inutCTe = factory.createInutCTe();
                        inut = new Inutilizacao(id, inutCTe);
                        break;
                }
                // The status is assigned only when the column holds exactly one character; a null,
                // empty or longer value leaves inutStatus unassigned here.
                String inutStatusCod = resultSet.getString("NINTStatus");
                if (inutStatusCod != null && inutStatusCod.length() == 1)
                    inut.inutStatus = InutStatus.getInutStatus(inutStatusCod.charAt(0));
                inutById.put(id, inut);
            }
        }

        catch (SQLException sqlException){
            throw sqlException;
        }

        finally {
            // This runs even when reading throws, so the cursor is always released.
            if (resultSet != null){
                resultSet.close();
            }
        }
        return inutById;
    }      

    /**
     * Método utilizado para criar o elemento de inutilização de NFe.
     * @return objeto representando o elemento TInutNFe.
     * @throws Exception.
     */
    public TInutNFe createInutNFe() throws Exception {
        TInutNFe inutNFe = new TInutNFe();
        inutNFe.setVersao(Servico.INUTILIZACAO.getVersao());
        TInutNFe.InfInut infInut = new TInutNFe.InfInut();
        // The environment code is "1" when operating in production and "2" otherwise.
        String ambiente = isProducao ? "1" : "2"; 
        infInut.setTpAmb(ambiente);
        infInut.setXServ("INUTILIZAR");
        infInut.setCUF(Servico.INUTILIZACAO.getCodigoUF(autorizador));
        infInut.setAno(resultSet.getString("NINTAno"));
        infInut.setCNPJ(emitCnpj);
        infInut.setMod(resultSet.getString("NINTModeloNF"));
        infInut.setSerie(resultSet.getString("NINTSerieNF"));
        infInut.setNNFIni(resultSet.getString("NINTNumeroInicial"));
        infInut.setNNFFin(resultSet.getString("NINTNumeroFinal"));
        infInut.setXJust(resultSet.getString("NINTJustificativa"));
        // Criação do atributo Id.
        String ano = "00" + infInut.getAno();
        // Each part is left-padded with zeros and cut to a fixed width: the year keeps 2 digits,
        // the series 3 and the numbers 9. For example, year "7" gives "07", series "1" gives "001"
        // and number "123" gives "000000123". Longer values lose leading characters, so year "123"
        // gives "23".
        ano = ano.substring(ano.length() - 2);
        String nfNumSerie = "000" + infInut.getSerie();
        nfNumSerie = nfNumSerie.substring(nfNumSerie.length() - 3);
        String numInicial = "000000000" + infInut.getNNFIni();
        numInicial = numInicial.substring(numInicial.length() - 9);
        String numFinal = "000000000" + infInut.getNNFFin();
        numFinal = numFinal.substring(numFinal.length() - 9);
        // The Id is "ID" followed by the UF code, year, CNPJ, model, series, initial number and
        // final number, in that order. The CNPJ and the model are used as stored, without padding.
        String tagID = "ID" + infInut.getCUF() +  ano + infInut.getCNPJ() +
            infInut.getMod() + nfNumSerie + numInicial + numFinal;
        infInut.setId(tagID);
        inutNFe.setInfInut(infInut);
        return inutNFe;
    }

    /**
     * Método utilizado para criar o elemento de inutilização de CTe.
     * @return objeto representando o elemento TInutCTe.
     * @throws Exception.
     */
    private TInutCTe createInutCTe() throws Exception {
        TInutCTe inutCTe = new TInutCTe();
        inutCTe.setVersao(Servico.CTE_INUTILIZACAO.getVersao());
        TInutCTe.InfInut infInut = new TInutCTe.InfInut();
        String ambiente = isProducao ? "1" : "2"; 
        infInut.setTpAmb(ambiente);
        infInut.setXServ("INUTILIZAR");
        infInut.setCUF(Servico.CTE_INUTILIZACAO.getCodigoUF(autorizador));
        // Here the year is read as a short. A SQL NULL becomes 0, and the padded year becomes
        // "00".
        infInut.setAno(resultSet.getShort("NINTAno"));
        infInut.setCNPJ(emitCnpj);
        infInut.setMod(resultSet.getString("NINTModeloNF"));
        infInut.setSerie(resultSet.getString("NINTSerieNF"));
        infInut.setNCTIni(resultSet.getString("NINTNumeroInicial"));
        infInut.setNCTFin(resultSet.getString("NINTNumeroFinal"));
        infInut.setXJust(resultSet.getString("NINTJustificativa"));
        // Criação do atributo Id.
        String ano = "00" + infInut.getAno();
        // This uses the same Id layout as the NFe, built from the CTe number fields.
        ano = ano.substring(ano.length() - 2);
        String nfNumSerie = "000" + infInut.getSerie();
        nfNumSerie = nfNumSerie.substring(nfNumSerie.length() - 3);
        String numInicial = "000000000" + infInut.getNCTIni();
        numInicial = numInicial.substring(numInicial.length() - 9);
        String numFinal = "000000000" + infInut.getNCTFin();
        numFinal = numFinal.substring(numFinal.length() - 9);
        String tagID = "ID" + infInut.getCUF() +  ano + infInut.getCNPJ() +
            infInut.getMod() + nfNumSerie + numInicial + numFinal;

        infInut.setId(tagID);
        inutCTe.setInfInut(infInut);
        return inutCTe;
    }

    /**
     * Construtor default.
     * @param resultSet - Um cursor que indica o registro que será lido na tabela
     * do banco de dados.
     * @param isProducao - True se estiver operando em produção.
     * @param autorizador - Sigla da UF ou AN para qual a requisição será enviada
     @param emitCnpj - CNPJ do emitente.
     */
    public InutilizacaoFactory(ResultSet resultSet, boolean isProducao, String autorizador, String emitCnpj) {
        this.resultSet = resultSet;
        this.isProducao = isProducao;
        this.autorizador = autorizador;
        this.emitCnpj = emitCnpj;
    }

    /**
     * The {{condicao}} placeholder is replaced by the caller's filter in readFromDb.
     */
    static final String query = "SELECT * FROM NFesInutilizacaos WHERE {{condicao}};";
    /**
     * This is the column read as the map key for each row.
     */
    static final String priKeyName = "NFesInutilizacao_ID";

    final ResultSet resultSet;
    final boolean isProducao;
    final String autorizador;
    final String emitCnpj;
}
