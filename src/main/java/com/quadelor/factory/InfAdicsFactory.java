package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TNFe.InfNFe.InfAdic.ObsCont;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.InfAdic.ObsFisco;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads pkgnfe_InfAdics, where the Tipo column separates contributor notes ('1') from tax
 * authority notes ('2').
 */
public class InfAdicsFactory
{
	final static String query = 
			"SELECT * FROM pkgnfe_InfAdics"
			+ " WHERE {{condicao}};";

	final ResultSet resultSet;

	public InfAdicsFactory(ResultSet resultSet)
	{
		this.resultSet = resultSet;
	}

	/**
	 * Lê as observações do contribuinte (Tipo='1') de acordo com a
	 * condição informada.
	 * 
	 * @param dataSource
	 * 		O datasource que contém a conexão com o banco de dados.
	 * @param condicao
	 * 		As cláusula WHERE da query.
	 * @return
	 * 		Uma lista com todas as observações do contribuinte.
	 * @throws Exception
	 */
	public static ArrayList<ObsCont> readObsContsFromDb
			(
				DataSource dataSource, String condicao, boolean debug)
	  throws Exception
	{
		ArrayList<ObsCont> lista = new ArrayList<>();

		String query = InfAdicsFactory.query.replace
				(
					"{{condicao}}", condicao + " AND Tipo='1'"
				);

		ResultSet resultSet = null;

		try
		{
			resultSet = dataSource.readFromDb(query);

			InfAdicsFactory factory = new InfAdicsFactory(resultSet);

			while (resultSet.next())
			{
				if (debug)
					System.out.println("*** Lendo o registro da tabela InfAdics!");

				ObsCont obsCont = factory.createObsCont();

				lista.add(obsCont);
			}
		}
		catch (SQLException sqlException)
		{
			throw sqlException;
		}
		finally
		{
			// Closes the ResultSet on both success and failure. Rows already read are lost if an
			// exception is thrown.
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}

	/**
	 * Reads xTexto and xCampo from the current row. The cursor must already be positioned on it.
	 */
	public ObsCont createObsCont()
	  throws SQLException
	{
		ObsCont obsCont = new ObsCont();

		obsCont.setXTexto(resultSet.getString("xTexto"));
		obsCont.setXCampo(resultSet.getString("xCampo"));

		return obsCont;
	}

	/**
	 * Lê as observações do fisco (Tipo='2') de acordo com a
	 * condição informada.
	 * 
	 * @param dataSource
	 * 		O datasource que contém a conexão com o banco de dados.
	 * @param condicao
	 * 		As cláusula WHERE da query.
	 * @return
	 * 		Uma lista com todas as observações do fisco.
	 * @throws Exception
	 */
	public static ArrayList<ObsFisco> readObsFiscosFromDb(DataSource dataSource, String condicao, boolean debug)
	  throws Exception
	{
		ArrayList<ObsFisco> lista = new ArrayList<>();

		String query = InfAdicsFactory.query.replace
				(
					"{{condicao}}", condicao + " AND Tipo='2'"
				);

		ResultSet resultSet = null;

		try
		{
			resultSet = dataSource.readFromDb(query);

			InfAdicsFactory factory = new InfAdicsFactory(resultSet);

			while (resultSet.next())
			{
				if (debug)
					System.out.println("*** Lendo o registro da tabela InfAdics!");

				ObsFisco obsFisco = factory.createObsFisco();

				lista.add(obsFisco);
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

	public ObsFisco createObsFisco()
	  throws SQLException
	{
		ObsFisco obsFisco = new ObsFisco();

		obsFisco.setXTexto(resultSet.getString("xTexto"));
		obsFisco.setXCampo(resultSet.getString("xCampo"));

		return obsFisco;
	}
}
