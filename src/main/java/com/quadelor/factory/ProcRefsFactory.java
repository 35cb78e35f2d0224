package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Fábrica de referências a processos de uma NFe. 
 */

public class ProcRefsFactory {

    ////////////////////////////////////////////////////////////////////////////
    // Métodos estáticos.
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Método utilizado para ler o banco de dados e obter as referências a
     * processo de uma NFe. 
     * @param dataSource - Objeto para interagir com o banco de dados.
     * @param condicao - Condição que irá filtrar os registros que serão lidos
     * e também os seus respectivos grupos.
     * @param debug - True se as mensagens do depurador devem ser mostradas 
     * durante a execução.
     * @throws Exception.
     */
    public static ArrayList<TNFe.InfNFe.InfAdic.ProcRef> readProcRefsFromDb(DataSource dataSource, String condicao, boolean debug)
        throws Exception {
        ArrayList<TNFe.InfNFe.InfAdic.ProcRef> lista = new ArrayList();
        // The filter is placed after WHERE unchanged.
        String query = ProcRefsFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;
        try {
            resultSet = dataSource.readFromDb(query);
            ProcRefsFactory factory =
               new ProcRefsFactory(resultSet);

            // Each row becomes one ProcRef. Zero rows gives an empty list, never null.
            while (resultSet.next()) {
                if (debug)
                    System.out.println("*** Lendo o registro da tabela ProcRefs!");
                TNFe.InfNFe.InfAdic.ProcRef objeto = factory.createProcRef();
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
     * Construtor default.
     * @param resultSet - Um cursor que indica o registro que será lido na tabela
     * do banco de dados.
     */
    public ProcRefsFactory(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    /**
     * Método utilizado para criar um objeto.
     * @return objeto criado.
     * @throws SQLException.
     */
    public TNFe.InfNFe.InfAdic.ProcRef createProcRef() throws SQLException {
        TNFe.InfNFe.InfAdic.ProcRef objeto = new TNFe.InfNFe.InfAdic.ProcRef();
        // Both values are copied as strings, and a SQL NULL leaves the field null.
        objeto.setNProc(resultSet.getString("nProc"));
        objeto.setIndProc(resultSet.getString("indProc"));
        return objeto;
    }


    /**
     * SELECT * means columns are looked up by name in createProcRef, so a renamed column makes
     * getString throw SQLException.
     */
    static final String query = "SELECT * FROM pkgnfe_ProcRefs WHERE {{condicao}};";

    final ResultSet resultSet;
}
