/*
 * Reads pkgnfe_DIs rows that match a caller-supplied WHERE condition and maps each one to an
 * import declaration (DI) for a product. The static reader runs the query, hands the open cursor
 * to a factory instance, and calls createDI once per row. The result list keeps the row order and
 * includes every row.
 */
package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TUfEmi;

import com.quadelor.database.DataSource;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DIsFactory {

    static final String query = "SELECT * FROM pkgnfe_DIs WHERE {{condicao}};";
    /**
     * Cursor shared with createDI, which reads only the current row.
     */
    final ResultSet resultSet;

    public DIsFactory(ResultSet resultSet){
        this.resultSet = resultSet;
    }

    public static ArrayList<TNFe.InfNFe.Det.Prod.DI> readDIsFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
        ArrayList<TNFe.InfNFe.Det.Prod.DI> lista = new ArrayList<>();
        // The condition text is substituted verbatim for the placeholder.
        final String query = DIsFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;

        try {
            resultSet = dataSource.readFromDb(query);

            DIsFactory factory = new DIsFactory(resultSet);

            while (resultSet.next()) {
                if(debug) System.out.println("*** Lendo o registro da tabela DIs!");

                TNFe.InfNFe.Det.Prod.DI dis = factory.createDI();
                lista.add(dis);
            }

            return lista;

        } catch (SQLException sqlException) {
            throw sqlException;
        } finally {
            // Closes the cursor on both the normal return and the exception path.
            if(resultSet != null) resultSet.close();
        }
    }


    public TNFe.InfNFe.Det.Prod.DI createDI() throws SQLException {
        TNFe.InfNFe.Det.Prod.DI dis = new TNFe.InfNFe.Det.Prod.DI();

        dis.setNDI(resultSet.getString("nDI"));
        dis.setDDI(resultSet.getString("dDI"));
        dis.setXLocDesemb(resultSet.getString("xLocDesemb"));

        // Both UF columns are converted to the TUfEmi enum through Uteis.getEnumValue. Every other
        // column is copied as the raw string the driver returns.
        TUfEmi ufDesemb = Uteis.getEnumValue(TUfEmi.class, resultSet.getString("UFDesemb"));
        dis.setUFDesemb(ufDesemb);
        dis.setDDesemb(resultSet.getString("dDesemb"));
        dis.setTpViaTransp(resultSet.getString("tpViaTransp"));
        dis.setVAFRMM(resultSet.getString("vAFRMM"));
        dis.setTpIntermedio(resultSet.getString("tpIntermedio"));
        dis.setCNPJ(resultSet.getString("CNPJ"));
        TUfEmi ufTerceiro = Uteis.getEnumValue(TUfEmi.class, resultSet.getString("UFTerceiro"));
        dis.setUFTerceiro(ufTerceiro);
        dis.setCExportador(resultSet.getString("cExportador"));

        return dis;
    }

}
