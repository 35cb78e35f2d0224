/*
 * Reads pkgnfe_AutXML rows that match a caller-supplied condition and builds one AutXML element
 * for each row whose CPF_CNPJ column is not SQL NULL. The reader advances the cursor, lets
 * createAutXML read the current row, and drops the nulls it returns.
 */
package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class AutXMLFactory {

    static final String query = "SELECT * FROM pkgnfe_AutXML WHERE {{condicao}};";
    final ResultSet resultSet;

    public AutXMLFactory(ResultSet resultSet){
        this.resultSet = resultSet;
    }

    public static ArrayList<TNFe.InfNFe.AutXML> readAutXMLsFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
        ArrayList<TNFe.InfNFe.AutXML> lista = new ArrayList<>();
        final String query = AutXMLFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;

        try {
            resultSet = dataSource.readFromDb(query);

            AutXMLFactory factory = new AutXMLFactory(resultSet);

            while (resultSet.next()) {
                if(debug) System.out.println("*** Lendo o registro da tabela AutXMLs!");

                TNFe.InfNFe.AutXML autXML = factory.createAutXML();
                // Rows with a NULL document come back as null and are skipped here, so the list
                // can be shorter than the row count.
                if(autXML != null) lista.add(autXML);
            }

            return lista;

        } catch (SQLException sqlException) {
            throw sqlException;
        } finally {
            if(resultSet != null) resultSet.close();
        }
    }


    public TNFe.InfNFe.AutXML createAutXML() throws SQLException {
        boolean result = false;
        TNFe.InfNFe.AutXML autXML = new TNFe.InfNFe.AutXML();

        String doc = resultSet.getString("CPF_CNPJ");
        // wasNull reports on the getString just above, so these two lines must stay together.
        if(!resultSet.wasNull()) result = true;

        // The length picks the field: 14 characters sets CNPJ and 11 sets CPF. Any other non-null
        // length, say 12, still returns an AutXML with neither field set.
        if(doc != null) {
            if(doc.length() == 14) autXML.setCNPJ(doc);
            else if(doc.length() == 11) autXML.setCPF(doc);
        }

        return (result ? autXML : null);
    }

}
