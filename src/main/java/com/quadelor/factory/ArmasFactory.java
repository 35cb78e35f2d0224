/*
 * Loads pkgnfe_Armas rows that match a caller-supplied WHERE condition into NF-e product Arma
 * elements. The static reader runs the query, wraps the open ResultSet in a factory, and calls
 * createArma once per row as the cursor advances.
 */
package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ArmasFactory {

    static final String query = "SELECT * FROM pkgnfe_Armas WHERE {{condicao}};";
    /**
     * Shared cursor: createArma reads its current row, so call it only after next() has returned
     * true.
     */
    final ResultSet resultSet;

    public ArmasFactory(ResultSet resultSet){
        this.resultSet = resultSet;
    }

    public static ArrayList<TNFe.InfNFe.Det.Prod.Arma> readArmasFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
        ArrayList<TNFe.InfNFe.Det.Prod.Arma> lista = new ArrayList<>();
        // The condition replaces the placeholder verbatim, so it must be a complete SQL predicate.
        final String query = ArmasFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;

        try {
            resultSet = dataSource.readFromDb(query);

            ArmasFactory factory = new ArmasFactory(resultSet);

            while (resultSet.next()) {
                if(debug) System.out.println("*** Lendo o registro da tabela Armas!");

                TNFe.InfNFe.Det.Prod.Arma arma = factory.createArma();
                lista.add(arma);
            }

            return lista;

        } catch (SQLException sqlException) {
            throw sqlException;
        } finally {
            // Closes the cursor whether the loop finishes or throws.
            if(resultSet != null) resultSet.close();
        }
    }

    
    public TNFe.InfNFe.Det.Prod.Arma createArma() throws SQLException {
        TNFe.InfNFe.Det.Prod.Arma arma = new TNFe.InfNFe.Det.Prod.Arma();

        arma.setTpArma(resultSet.getString("tpArma"));
        arma.setNSerie(resultSet.getString("nSerie"));
        arma.setNCano(resultSet.getString("nCano"));
        arma.setDescr(resultSet.getString("descr"));

        return arma;
    }

}
