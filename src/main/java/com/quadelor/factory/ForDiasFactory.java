package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe.InfNFe.Cana.ForDia;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads pkgnfe_ForDias rows and turns each into a ForDia of the cane supply group.
 */
public class ForDiasFactory
{
	final static String query =
			"SELECT * FROM pkgnfe_ForDias"
			+ " WHERE {{condicao}};";

	final ResultSet resultSet;

	public ForDiasFactory(ResultSet resultSet)
	{
		this.resultSet = resultSet;
	}

	/**
	 * Lê todos os registros da tabela ForDias de acordo com a
	 * condição informada.
	 * 
	 * @param dataSource
	 * 		O datasource que contém a conexão com o banco de dados.
	 * @param condicao
	 * 		As cláusula WHERE da query.
	 * @return
	 * 		Uma lista com todos os fornecimentos diários.
	 * @throws Exception
	 */
	public static ArrayList<ForDia> readForDiasFromDb(DataSource dataSource, String condicao, boolean debug)
	  throws Exception
	{
		ArrayList<ForDia> lista = new ArrayList<>();

		// condicao is inserted as is into the WHERE clause and must be a valid SQL condition. An
		// empty result gives an empty list, not null.
		String query = ForDiasFactory.query.replace("{{condicao}}", condicao);

		ResultSet resultSet = null;

		try
		{
			resultSet = dataSource.readFromDb(query);

			ForDiasFactory factory = new ForDiasFactory(resultSet);

			while (resultSet.next())
			{
				if (debug)
					System.out.println("*** Lendo o registro da tabela ForDias!");

				ForDia forDia = factory.createForDia();

				lista.add(forDia);
			}
		}
		catch (SQLException sqlException)
		{
			throw sqlException;
		}
		finally
		{
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}

	/**
	 * Reads the current row, so it is only valid after next() has returned true. qtde and dia are
	 * copied as strings without formatting.
	 */
	public ForDia createForDia()
	  throws SQLException
	{
		ForDia forDia = new ForDia();

		forDia.setQtde(resultSet.getString("qtde"));
		forDia.setDia(resultSet.getString("dia"));

		return forDia;
	}
}
