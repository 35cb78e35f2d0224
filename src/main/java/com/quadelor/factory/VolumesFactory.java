package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Fábrica de representantes de volumes carregados pelo veículo de uma NFe.
 */

public class VolumesFactory {

    ////////////////////////////////////////////////////////////////////////////
    // Métodos estáticos.
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Método utilizado para ler o banco de dados e obter os representantes
     * dos volumes carregados pelo veículo de uma NFe. 
     * @param dataSource - Objeto para interagir com o banco de dados.
     * @param condicao - Condição que irá filtrar os registros que serão lidos
     * e também os seus respectivos grupos.
     * @param debug - True se as mensagens do depurador devem ser mostradas 
     * durante a execução.
     * @throws Exception.
     */
    public static ArrayList<TNFe.InfNFe.Transp.Vol> readVolumesFromDb(DataSource dataSource, String condicao, boolean debug)
        throws Exception {
        ArrayList<TNFe.InfNFe.Transp.Vol> lista = new ArrayList();
        // The filter is placed after WHERE unchanged.
        String query = VolumesFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;
        try {
            resultSet = dataSource.readFromDb(query);
            VolumesFactory factory =
               new VolumesFactory(resultSet);

            // Each row becomes one Vol, in query order. Zero rows gives an empty list, never null.
            while (resultSet.next()) {
                if (debug)
                    System.out.println("*** Lendo o registro da tabela Volumes!");
                TNFe.InfNFe.Transp.Vol volume = factory.createVolume();
                lista.add(volume);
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
    public VolumesFactory(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    /**
     * Método utilizado para criar um objeto.
     * @return objeto criado.
     * @throws SQLException.
     */
    public TNFe.InfNFe.Transp.Vol createVolume() throws SQLException {

        TNFe.InfNFe.Transp.Vol objeto = new TNFe.InfNFe.Transp.Vol();
        objeto.setEsp(resultSet.getString("esp"));
        objeto.setMarca(resultSet.getString("marca"));
        objeto.setNVol(resultSet.getString("nVol"));
        // The weights and the volume quantity are passed as the stored text, with no numeric
        // conversion. A SQL NULL leaves the field null.
        objeto.setPesoB(resultSet.getString("pesoB"));
        objeto.setPesoL(resultSet.getString("pesoL"));
        objeto.setQVol(resultSet.getString("qVol"));


        return objeto;
    }


    /**
     * Columns are read by name from SELECT *, so a renamed column makes getString throw
     * SQLException.
     */
    static final String query = "SELECT * FROM pkgnfe_Volumes WHERE {{condicao}};";

    final ResultSet resultSet;
}
