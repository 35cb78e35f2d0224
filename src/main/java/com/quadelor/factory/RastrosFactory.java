package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Fábrica de representantes de lotes de produtos (Rastros)
 */

public class RastrosFactory {

    ////////////////////////////////////////////////////////////////////////////
    // Métodos estáticos.
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Método utilizado para ler o banco de dados e obter os representantes de 
     * lotes de produtos de um ítem de uma NFe. 
     * @param dataSource - Objeto para interagir com o banco de dados.
     * @param condicao - Condição que irá filtrar os registros que serão lidos
     * e também os seus respectivos grupos.
     * @param debug - True se as mensagens do depurador devem ser mostradas 
     * durante a execução.
     * @throws Exception.
     */
    public static ArrayList<TNFe.InfNFe.Det.Prod.Rastro> readRastrosFromDb(DataSource dataSource, String condicao, boolean debug)
        throws Exception {
        ArrayList<TNFe.InfNFe.Det.Prod.Rastro> lista = new ArrayList();
        // The filter is placed after WHERE unchanged.
        String query = RastrosFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;
        try {
            resultSet = dataSource.readFromDb(query);
            RastrosFactory factory =
               new RastrosFactory(resultSet);

            // Each row becomes one Rastro, in query order. Zero rows gives an empty list, never
            // null.
            while (resultSet.next()) {
                if (debug)
                    System.out.println("*** Lendo o registro da tabela Rastros!");
                TNFe.InfNFe.Det.Prod.Rastro objeto = factory.createRastro();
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
    public RastrosFactory(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    /**
     * Método utilizado para criar um objeto.
     * @return objeto criado.
     * @throws SQLException.
     */
    public TNFe.InfNFe.Det.Prod.Rastro createRastro() throws SQLException {
        TNFe.InfNFe.Det.Prod.Rastro objeto = new TNFe.InfNFe.Det.Prod.Rastro();
        // The quantity and dates are passed as the stored text, with no parsing or formatting. A
        // SQL NULL leaves the matching field null.
        objeto.setNLote(resultSet.getString("nLote"));
        objeto.setQLote(resultSet.getString("qLote"));
        objeto.setDFab(resultSet.getString("dFab"));
        objeto.setDVal(resultSet.getString("dVal"));
        objeto.setCAgreg(resultSet.getString("cAgreg"));

        return objeto;
    }


    /**
     * Columns are read by name from SELECT *, so a renamed column makes getString throw
     * SQLException.
     */
    static final String query = "SELECT * FROM pkgnfe_Rastros WHERE {{condicao}};";

    final ResultSet resultSet;
}
