package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Fábrica de referências a notas fiscais.
 */
public class NFRefsFactory {

    ////////////////////////////////////////////////////////////////////////////
    // Membros públicos.
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Método utilizado para ler o banco de dados e obter as referências de uma
     * NFe. 
     * @param dataSource - Objeto para interagir com o banco de dados.
     * @param condicao - Condição que irá filtrar os registros que serão lidos
     * e também os seus respectivos grupos.
     * @param debug - True se as mensagens do depurador devem ser mostradas 
     * durante a execução.
     * @throws Exception.
     */
    public static ArrayList<TNFe.InfNFe.Ide.NFref> readNFrefsFromDb(
        DataSource dataSource, String condicao , boolean debug
        ) throws Exception {

        ArrayList<TNFe.InfNFe.Ide.NFref> lista = new ArrayList();
        // The filter is placed after WHERE unchanged.
        String query = NFRefsFactory.query.replace("{{condicao}}", condicao);

        ResultSet resultSet = null;

        try {
            resultSet = dataSource.readFromDb(query);

            // createNFRef reads the row the cursor is currently on, so it is called only inside
            // the next() loop.
            NFRefsFactory factory =    new NFRefsFactory(resultSet);
            while (resultSet.next()) {
                if (debug) System.out.println("*** Lendo o registro da tabela NFrefs!");

                TNFe.InfNFe.Ide.NFref objeto = factory.createNFRef();
                lista.add(objeto);
            }
        }

        catch (SQLException sqlException){
            throw sqlException;
        }

        finally {
            if (resultSet != null){
                resultSet.close();
            }
        }
        return lista;
    }      

    /**
     * Método utilizado para criar um objeto do tipo NFref.
     * @return objeto criado.
     * @throws SQLException.
     */
    public TNFe.InfNFe.Ide.NFref createNFRef() throws SQLException {
        TNFe.InfNFe.Ide.NFref nfRef = new TNFe.InfNFe.Ide.NFref();
        // Wrapping tipo in angle brackets makes contains() act as an exact match. Tipo "1" matches
        // "<1>", while "11" or a null tipo (giving "<null>") matches nothing.
        String tipo = resultSet.getString("tipo");

        if ("<1>".contains("<" + tipo + ">")) {
            nfRef.setRefNFe(resultSet.getString("refNFe"));
            
        }
        else if ("<3>".contains("<" + tipo + ">")) {
            TNFe.InfNFe.Ide.NFref.RefNF refNF = new TNFe.InfNFe.Ide.NFref.RefNF();         
            refNF.setCUF(resultSet.getString("cUF"));
            refNF.setAAMM(resultSet.getString("AAMM"));
            refNF.setCNPJ(resultSet.getString("CNPJ"));
            refNF.setMod(resultSet.getString("mod"));
            refNF.setSerie(resultSet.getString("serie"));
            refNF.setNNF(resultSet.getString("nNF"));
            nfRef.setRefNF(refNF);
        }
        else if ("<4>".contains("<" + tipo + ">")) {
            TNFe.InfNFe.Ide.NFref.RefNFP refNFP = new TNFe.InfNFe.Ide.NFref.RefNFP();
            refNFP.setCUF(resultSet.getString("cUF"));
            refNFP.setAAMM(resultSet.getString("AAMM"));

            // For type 4 this column can hold either document. A value of 14 characters sets CNPJ
            // and one of 11 sets CPF. Any other length, or null, sets neither.
            String doc = resultSet.getString("CNPJ");
            if (doc != null){
                if (doc.length() == 14){
                    refNFP.setCNPJ(doc);
                }else if (doc.length() == 11){
                    refNFP.setCPF(doc);
                }
            }
            refNFP.setIE(resultSet.getString("IE"));
            refNFP.setMod(resultSet.getString("mod"));
            refNFP.setSerie(resultSet.getString("serie"));
            refNFP.setNNF(resultSet.getString("nNF"));
            nfRef.setRefNFP(refNFP);
        }
        else if ("<2>".contains("<" + tipo + ">")) {
            nfRef.setRefCTe(resultSet.getString("refCTe"));
        }
        else if ("<5>".contains("<" + tipo + ">")) {
            TNFe.InfNFe.Ide.NFref.RefECF refECF = new TNFe.InfNFe.Ide.NFref.RefECF();
            refECF.setMod(resultSet.getString("mod"));
            refECF.setNECF(resultSet.getString("nECF"));
            refECF.setNCOO(resultSet.getString("nCOO"));
            nfRef.setRefECF(refECF);
        }
        // An unrecognised tipo returns an NFref with no reference set, and the caller still adds
        // it to the list.
        return nfRef;
       }

    /**
     * Construtor default.
     * @param resultSet - Um cursor que indica o registro que será lido na tabela
     * do banco de dados.
     */
    public NFRefsFactory(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    static final String query = "SELECT * FROM pkgnfe_NFRefs WHERE {{condicao}};";

    final ResultSet resultSet;
}
