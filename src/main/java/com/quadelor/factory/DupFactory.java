/*
 * Reads pkgnfe_Dup rows that match a caller-supplied condition and turns each into a billing
 * installment with a number, due date and value. The reader runs the query, wraps the cursor in a
 * factory, and calls createDup once per row, keeping every row.
 */
package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe;

import com.quadelor.database.DataSource;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DupFactory {

    static final String query = "SELECT * FROM pkgnfe_Dup WHERE {{condicao}};";
    /**
     * Cursor whose current row createDup reads.
     */
    final ResultSet resultSet;

    public DupFactory(ResultSet resultSet){
        this.resultSet = resultSet;
    }

    public static ArrayList<TNFe.InfNFe.Cobr.Dup> readDupsFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
        ArrayList<TNFe.InfNFe.Cobr.Dup> lista = new ArrayList<>();
        final String query = DupFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;

        try {
            resultSet = dataSource.readFromDb(query);

            DupFactory factory = new DupFactory(resultSet);

            while (resultSet.next()) {
                if(debug) System.out.println("*** Lendo o registro da tabela Dups!");

                TNFe.InfNFe.Cobr.Dup dup = factory.createDup();
                lista.add(dup);
            }

            return lista;

        } catch (SQLException sqlException) {
            throw sqlException;
        } finally {
            if(resultSet != null) resultSet.close();
        }
    }


    public TNFe.InfNFe.Cobr.Dup createDup() throws SQLException {
        TNFe.InfNFe.Cobr.Dup dup = new TNFe.InfNFe.Cobr.Dup();

        dup.setNDup(resultSet.getString("nDup"));
        // The due date is read as a SQL date and rendered through Uteis.dateFormate with the
        // yyyy-MM-dd pattern. The field is set only when that call yields a non-null string.
        String dVenc = Uteis.dateFormate(resultSet.getDate("dVenc"), "yyyy-MM-dd");
        if(dVenc != null) dup.setDVenc(dVenc);
        dup.setVDup(resultSet.getString("vDup"));

        return dup;
    }

}
