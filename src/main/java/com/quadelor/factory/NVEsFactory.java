package com.quadelor.factory;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Fábrica de códigos NVE.
 */

public class NVEsFactory {

    ////////////////////////////////////////////////////////////////////////////
    // Métodos estáticos.
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Método utilizado para ler o banco de dados e obter os códigos NVE de um
     * ítem de uma NFe. 
     * @param dataSource - Objeto para interagir com o banco de dados.
     * @param condicao - Condição que irá filtrar os registros que serão lidos
     * e também os seus respectivos grupos.
     * @param debug - True se as mensagens do depurador devem ser mostradas 
     * durante a execução.
     * @throws Exception.
     */
    public static ArrayList<String> readNVEsFromDb(DataSource dataSource, String condicao, boolean debug)
        throws Exception {
        ArrayList<String> lista = new ArrayList();
        // The filter is placed after WHERE unchanged.
        String query = NVEsFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;
        try {
            resultSet = dataSource.readFromDb(query);
            NVEsFactory factory =
               new NVEsFactory(resultSet);

            // Each row yields one code, in the order the query returns them. A null column is
            // added to the list as null, and no rows gives an empty list.
            while (resultSet.next()) {
                if (debug)
                    System.out.println("*** Lendo o registro da tabela NVEs!");
                String objeto = factory.createNVE();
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
    public NVEsFactory(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    /**
     * Método utilizado para criar um objeto.
     * @return objeto criado.
     * @throws SQLException.
     */
    public String createNVE() throws SQLException {
        // This reads the current row of the shared cursor, so call it only after next() returns
        // true.
        return resultSet.getString("NVE");
    }


    static final String query = "SELECT * FROM pkgnfe_NVEs WHERE {{condicao}};";

    final ResultSet resultSet;
}
