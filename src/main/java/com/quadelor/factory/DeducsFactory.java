/*
 * Reads pkgnfe_Deducs rows that match a caller-supplied condition and turns each into a Cana Deduc
 * entry holding a deduction description and value. The reader runs the query, wraps the cursor in
 * a factory, and calls createDeduc once per row, keeping every row in order.
 */
package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DeducsFactory {

    static final String query = "SELECT * FROM pkgnfe_Deducs WHERE {{condicao}};";
    final ResultSet resultSet;

    public DeducsFactory(ResultSet resultSet){
        this.resultSet = resultSet;
    }

    public static ArrayList<TNFe.InfNFe.Cana.Deduc> readDeducsFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
        ArrayList<TNFe.InfNFe.Cana.Deduc> lista = new ArrayList<>();
        // The condition text is dropped in verbatim as the WHERE clause.
        final String query = DeducsFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;

        try {
            resultSet = dataSource.readFromDb(query);

            DeducsFactory factory = new DeducsFactory(resultSet);

            while (resultSet.next()) {
                if(debug) System.out.println("*** Lendo o registro da tabela Deducs!");

                TNFe.InfNFe.Cana.Deduc deducs = factory.createDeduc();
                lista.add(deducs);
            }

            return lista;

        } catch (SQLException sqlException) {
            throw sqlException;
        } finally {
            if(resultSet != null) resultSet.close();
        }
    }


    public TNFe.InfNFe.Cana.Deduc createDeduc() throws SQLException {
        TNFe.InfNFe.Cana.Deduc tDeduc = new TNFe.InfNFe.Cana.Deduc();

        // Both columns are copied as strings, so a NULL column means the setter is called with
        // null.
        tDeduc.setXDed(resultSet.getString("xDed"));
        tDeduc.setVDed(resultSet.getString("vDed"));

        return tDeduc;
    }

}
