/*
 * Reads pkgnfe_DetExportacaos rows that match a caller-supplied condition and builds one product
 * export detail per row. The static reader runs the query, hands the cursor to a factory, and
 * calls createDetExportacao for each row. Each row yields both the nDraw value and a nested
 * ExportInd block.
 */
package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DetExportacaosFactory {

    static final String query = "SELECT * FROM pkgnfe_DetExportacaos WHERE {{condicao}};";
    /**
     * Cursor whose current row createDetExportacao reads; it is valid only after next() has
     * returned true.
     */
    final ResultSet resultSet;

    public DetExportacaosFactory(ResultSet resultSet){
        this.resultSet = resultSet;
    }

    public static ArrayList<TNFe.InfNFe.Det.Prod.DetExport> readDetExportacaosFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
        ArrayList<TNFe.InfNFe.Det.Prod.DetExport> lista = new ArrayList<>();
        final String query = DetExportacaosFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;

        try {
            resultSet = dataSource.readFromDb(query);

            DetExportacaosFactory factory = new DetExportacaosFactory(resultSet);

            while (resultSet.next()) {
                if(debug) System.out.println("*** Lendo o registro da tabela DetExportacaos!");

                TNFe.InfNFe.Det.Prod.DetExport detExportacao = factory.createDetExportacao();
                lista.add(detExportacao);
            }

            return lista;

        } catch (SQLException sqlException) {
            throw sqlException;
        } finally {
            // Closes the cursor whether or not reading fails.
            if(resultSet != null) resultSet.close();
        }
    }

    
    public TNFe.InfNFe.Det.Prod.DetExport createDetExportacao() throws SQLException {
        TNFe.InfNFe.Det.Prod.DetExport detExport = new TNFe.InfNFe.Det.Prod.DetExport();

        detExport.setNDraw(resultSet.getString("nDraw"));

        // A fresh ExportInd is built and attached for every row, even when nRE, chNFe and qExport
        // are all NULL, so this element is never left unset.
        TNFe.InfNFe.Det.Prod.DetExport.ExportInd exportInd = new TNFe.InfNFe.Det.Prod.DetExport.ExportInd();
        exportInd.setNRE(resultSet.getString("nRE"));
        exportInd.setChNFe(resultSet.getString("chNFe"));
        exportInd.setQExport(resultSet.getString("qExport"));
        detExport.setExportInd(exportInd);

        return detExport;
    }

}
