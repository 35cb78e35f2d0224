/*
 * Reads pkgnfe_DetPags rows that match a caller-supplied condition and builds payment details,
 * attaching card data when it is present. createDetPag reads the cursor's current row and returns
 * null for a row with nothing to report. The reader skips those nulls, so the list can be shorter
 * than the row count.
 */
package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DetPagsFactory {

    static final String query = "SELECT * FROM pkgnfe_DetPags WHERE {{condicao}};";
    final ResultSet resultSet;

    public DetPagsFactory(ResultSet resultSet){
        this.resultSet = resultSet;
    }

    public static ArrayList<TNFe.InfNFe.Pag.DetPag> readDetPagsFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
        ArrayList<TNFe.InfNFe.Pag.DetPag> lista = new ArrayList<>();
        final String query = DetPagsFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;

        try {
            resultSet = dataSource.readFromDb(query);

            DetPagsFactory factory = new DetPagsFactory(resultSet);

            while (resultSet.next()) {
                if(debug) System.out.println("*** Lendo o registro da tabela DetPags!");

                TNFe.InfNFe.Pag.DetPag detPag = factory.createDetPag();
                if (detPag != null) lista.add(detPag);
            }

            return lista;

        } catch (SQLException sqlException) {
            throw sqlException;
        } finally {
            if(resultSet != null) resultSet.close();
        }
    }


    public TNFe.InfNFe.Pag.DetPag createDetPag() throws SQLException {
        // result marks any non-null payment or card column; resultCard marks any non-null card
        // column.
        boolean result = false;
        boolean resultCard = false;
        TNFe.InfNFe.Pag.DetPag dets = new TNFe.InfNFe.Pag.DetPag();

        dets.setIndPag(resultSet.getString("indPag"));
        // Each wasNull check reports on the getString right before it, so these read-then-check
        // pairs must not be reordered.
        if(!resultSet.wasNull()) result = true;

        dets.setTPag(resultSet.getString("tPag"));
        if(!resultSet.wasNull()) result = true;

        dets.setVPag(resultSet.getString("vPag"));
        if(!resultSet.wasNull()) result = true;

        TNFe.InfNFe.Pag.DetPag.Card card = new TNFe.InfNFe.Pag.DetPag.Card();
        card.setTpIntegra(resultSet.getString("tpIntegra"));
        if(!resultSet.wasNull()) resultCard = true;

        card.setCNPJ(resultSet.getString("CNPJ"));
        if(!resultSet.wasNull()) resultCard = true;

        card.setTBand(resultSet.getString("tBand"));
        if(!resultSet.wasNull()) resultCard = true;

        card.setCAut(resultSet.getString("cAut"));
        if(!resultSet.wasNull()) resultCard = true;

        // The card is attached only when at least one card column was non-null, and that alone
        // makes the row count. For example, a row with only tBand set gives a DetPag with a Card
        // and null payment fields.
        if(resultCard) {
            result = true;
            dets.setCard(card);
        }

        // If all seven columns are NULL, the row yields null.
        return (result ? dets : null);
    }

}
