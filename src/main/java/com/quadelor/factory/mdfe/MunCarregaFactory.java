/*
 * Reads MDFesMunCargas rows through a caller-supplied WHERE condition and turns them into two
 * lists. readFromDb builds loading municipalities, each with a code and a name. readPercursoFromDb
 * builds traversed states, one UF per row, and skips rows whose UF is null. Both sort by Ordem,
 * return null instead of an empty list when they produce no items, and close their ResultSet in
 * finally. The instance exists only so that createInfMunCarrega can read the current row of the
 * shared cursor.
 */
package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.Ide.InfMunCarrega;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.Ide.InfPercurso;
import br.inf.portalfiscal.mdfe.TUf;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class MunCarregaFactory {
    /**
     * ORDER BY follows the substituted condition, so condicao must not carry its own ORDER BY or
     * trailing clauses.
     */
    final static String query = "SELECT * FROM MDFesMunCargas WHERE {{condicao}} ORDER BY Ordem";
    final ResultSet resultSet;
    final DataSource dataSource;
    final boolean debug;

    public MunCarregaFactory(ResultSet resultSet, DataSource dataSource, boolean debug) {
        this.resultSet = resultSet;
        this.dataSource = dataSource;
        this.debug = debug;
    }

    /**
     * Returns null, not an empty list, when no row matches; MDFeFactory.createIde null-checks the
     * result before adding it.
     */
    public static ArrayList<InfMunCarrega> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
        ArrayList<InfMunCarrega> lista = null;
        String query = MunCarregaFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;
        try {
            resultSet = dataSource.readFromDb(query);
            MunCarregaFactory factory = new MunCarregaFactory(resultSet, dataSource, debug);
            while (resultSet.next()) {
                if (debug) System.out.println("*** Lendo o registro da tabela Municípios (Carga)!");
                InfMunCarrega infMunCarrega = factory.createInfMunCarrega();
                if (infMunCarrega != null) {
                    if (lista == null)
                        lista = new ArrayList<>();
                    lista.add(infMunCarrega);
                }
            }
            return lista;
        } catch (SQLException sqlException) {
            throw sqlException;
        } finally {
            if (resultSet != null) resultSet.close();
        }
    }

    /**
     * Never returns null, so every matching row yields one entry, even when its columns are null.
     */
    private InfMunCarrega createInfMunCarrega() throws SQLException {
        InfMunCarrega infMunCarrega = new InfMunCarrega();
        infMunCarrega.setCMunCarrega(resultSet.getString("MDFeMCCMun"));
        infMunCarrega.setXMunCarrega(resultSet.getString("MDFeMCXMun"));
        return infMunCarrega;
    }

    public static ArrayList<InfPercurso> readPercursoFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
        ArrayList<InfPercurso> lista = null;
        // Selects only the UF column; ORDER BY is appended after substitution so that states come
        // out in Ordem sequence.
        String query = "SELECT MDFeMCXUF FROM MDFesMunCargas WHERE {{condicao}}".replace("{{condicao}}", condicao);
        query += " ORDER BY Ordem";
        ResultSet resultSet = null;
        try {
            resultSet = dataSource.readFromDb(query);
            while (resultSet.next()) {
                if (debug) System.out.println("*** Lendo o registro da tabela Municípios!");
                InfPercurso infPercurso = new InfPercurso();
                String uf = resultSet.getString("MDFeMCXUF");
                // Rows with a null UF are skipped, while text that is not a TUf constant name
                // makes valueOf throw IllegalArgumentException.
                if (uf != null) {
                    infPercurso.setUFPer(TUf.valueOf(uf));
                    if (lista == null)
                        lista = new ArrayList<>();
                    lista.add(infPercurso);
                }
            }
            return lista;
        } catch (SQLException sqlException) {
            throw sqlException;
        } finally {
            if (resultSet != null) resultSet.close();
        }
    }
}
