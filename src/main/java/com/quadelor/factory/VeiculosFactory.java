package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TUf;
import br.inf.portalfiscal.nfe.TVeiculo;

import com.quadelor.database.DataSource;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Fábrica de representantes de veículos automotores de uma NFe.
 */

public class VeiculosFactory {

    ////////////////////////////////////////////////////////////////////////////
    // Métodos estáticos.
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Método utilizado para ler o banco de dados e obter a representação do 
     * veículo automotor de uma NFe. 
     * @param dataSource - Objeto para interagir com o banco de dados.
     * @param condicao - Condição que irá filtrar os registros que serão lidos
     * e também os seus respectivos grupos.
     * @param debug - True se as mensagens do depurador devem ser mostradas 
     * durante a execução.
     * @throws Exception.
     */
    public static TVeiculo readVeiculoFromDb(DataSource dataSource, String condicao, boolean debug)
        throws Exception {
        TVeiculo veiculo = null;
        String query = VeiculosFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;
        try {
            resultSet = dataSource.readFromDb(query);
            VeiculosFactory factory =
               new VeiculosFactory(resultSet);

            // Only the first row is read, and any further rows are ignored. The result is null
            // when there is no row, or when createVeiculo finds UF, placa and RNTC all null.
            if (resultSet.next()) {
                if (debug)
                    System.out.println("*** Lendo o registro da tabela Veículos!");
                veiculo = factory.createVeiculo();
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
        return veiculo;
    }     
    
    
    /**
     * Método utilizado para ler o banco de dados e obter as representações
     * dos veículos automotores de uma NFe. 
     * @param dataSource - Objeto para interagir com o banco de dados.
     * @param condicao - Condição que irá filtrar os registros que serão lidos
     * e também os seus respectivos grupos.
     * @param debug - True se as mensagens do depurador devem ser mostradas 
     * durante a execução.
     * @throws Exception.
     */
    public static ArrayList<TVeiculo> readVeiculosFromDb(DataSource dataSource, String condicao, boolean debug)
        throws Exception {
        ArrayList<TVeiculo> lista = new ArrayList();
        String query = VeiculosFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;
        try {
            resultSet = dataSource.readFromDb(query);
            VeiculosFactory factory =
               new VeiculosFactory(resultSet);

            while (resultSet.next()) {
                if (debug)
                    System.out.println("*** Lendo o registro da tabela Veículos!");
                TVeiculo veiculo = factory.createVeiculo();  
                // Rows whose three columns are all null are skipped, so the list can be shorter
                // than the row count.
                if (veiculo != null)
                    lista.add(veiculo);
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
    public VeiculosFactory(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    /**
     * Método utilizado para criar um objeto.
     * @return objeto criado, ou null se UF, placa e RNTC forem todos nulos.
     * @throws SQLException.
     */
    public TVeiculo createVeiculo() throws SQLException {
        // The result becomes true once any of the three columns is non-null.
        boolean result = false;
		TVeiculo objeto = new TVeiculo();
        TUf uf = Uteis.getEnumValue(TUf.class, resultSet.getString("UF") );
        // wasNull refers to the last column read, so each check must follow its own getString
        // directly. Reading another column in between would test the wrong one.
        if (!resultSet.wasNull()) result = true;
        objeto.setUF(uf);
        objeto.setPlaca(resultSet.getString("placa"));
        if (!resultSet.wasNull()) result = true;
        objeto.setRNTC(resultSet.getString("RNTC"));
        if (!resultSet.wasNull()) result = true;

        // A row with at least one non-null column returns the object, even if the other fields are
        // null.
        return result ? objeto : null ;
    }


    static final String query = "SELECT * FROM pkgnfe_Veiculos WHERE {{condicao}};";

    final ResultSet resultSet;
}
