package com.quadelor.nfs;

import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.uteis.Uteis;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Principal {
	private static int nfId;
	private static int nfItemId;
	private static boolean erroArmazenado;

	/**
	 * Builds the ICMSSN102 group from the first four characters of cst. The first character is the
	 * origin and the next three are the CSOSN, so cst shorter than four characters throws
	 * StringIndexOutOfBoundsException. Returns null whenever erroArmazenado is set, including by a
	 * call made before this one.
	 */
	private static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 getIcmsSN102(ResultSet rst, String cst) throws SQLException {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();

		// For cst "0102", origin is "0" and CSOSN is "102".
		icms.setOrig(cst.substring(0, 1));
		// Only origins "0" through "8" are accepted. Any other value is reported but still kept on
		// the object, and the null return below makes sure it is never used.
		if (!icms.getOrig().equals("0") && !icms.getOrig().equals("1") && !icms.getOrig().equals("2")
				&& !icms.getOrig().equals("3") && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
				&& !icms.getOrig().equals("6") && !icms.getOrig().equals("7") && !icms.getOrig().equals("8")) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", código de origem da mercadoria, inválido. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// Unlike the 201, 500 and 900 builders, the CSOSN here is copied from cst instead of being
		// fixed, so this one method serves every code that maps to this group.
		icms.setCSOSN(cst.substring(1, 4));

		// erroArmazenado is static and is not cleared here. A flag left over from an earlier item
		// or field also makes this method return null.
		if (erroArmazenado) {
			return null;
		}

		return icms;
	}

	/**
	 * Builds the ICMSSN201 group with substitution-tax fields and Simples Nacional credit fields.
	 * Each missing required value is reported on its own, so a single row can add several errors
	 * before the null return.
	 */
	private static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 getIcmsSN201(ResultSet rst, String cst) throws SQLException {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201();

		icms.setOrig(cst.substring(0, 1));
		if (!icms.getOrig().equals("0") && !icms.getOrig().equals("1") && !icms.getOrig().equals("2")
				&& !icms.getOrig().equals("3") && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
				&& !icms.getOrig().equals("6") && !icms.getOrig().equals("7") && !icms.getOrig().equals("8")) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", código de origem da mercadoria, inválido. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// The CSOSN is fixed to "201" whatever cst holds after its first character, while the
		// error messages still quote cst.
		icms.setCSOSN("201");

		// A NULL or empty column leaves modBCST unset, and the check below reports it as not
		// informed. The range check runs only when a value is present.
		String modBCST = rst.getString("NFsItemModBCICMSST");
		if (modBCST != null && !modBCST.isEmpty()) {
			icms.setModBCST(modBCST);
		}
		// Accepted modalities are "0" through "6".
		if (icms.getModBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", modalidade de determinação da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		} else {
			if (!icms.getModBCST().equals("0") && !icms.getModBCST().equals("1") && !icms.getModBCST().equals("2")
					&& !icms.getModBCST().equals("3") && !icms.getModBCST().equals("4") && !icms.getModBCST().equals("5")
					&& !icms.getModBCST().equals("6")) {
				armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
						+ ", modalidade '" + icms.getModBCST() + "' de determinação da base de cálculo do icms substituição tributária, inválida. (icms csosn=" + cst.substring(1, 4) + ")");
			}
		}

		// getDouble returns 0 for SQL NULL, so wasNull must be read right after it to tell a NULL
		// from a real zero. decimalFormate does not touch rst, so it can run in between.
		String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
		// A zero MVA percentage is left out entirely. For example, 0 becomes "0.00", which is
		// skipped, while 35.5 becomes "35.50", which is set.
		if (!rst.wasNull()) {
			if (!pMVAST.equals("0.00")) {
				icms.setPMVAST(pMVAST);
			}
		}
		// The base-reduction percentage follows the same rule: it is optional and is omitted when
		// NULL or zero.
		String pRedBCST = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
		if (!rst.wasNull()) {
			if (!pRedBCST.equals("0.00")) {
				icms.setPRedBCST(pRedBCST);
			}
		}
		// Unlike the percentages, the base value is set even when it is zero. Only a NULL column
		// leaves it unset.
		String vBCST = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setVBCST(vBCST);
		}
		// A missing ST base is always reported, because this group requires it.
		if (icms.getVBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String pICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setPICMSST(pICMSST);
		}
		if (icms.getPICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", alíquota do imposto do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String vICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
		if (!rst.wasNull()) {
			icms.setVICMSST(vICMSST);
		}
		if (icms.getVICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// In this group the credit rate and credit value are required and are read from the
		// Credito and CredICMSSN columns.
		String pCredSN = Uteis.decimalFormate(rst.getDouble("NFsItemAliqSNCredito"), 2);
		if (!rst.wasNull()) {
			icms.setPCredSN(pCredSN);
		}
		if (icms.getPCredSN() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", alíquota aplicável de cálculo do crédito, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String vCredICMSSN = Uteis.decimalFormate(rst.getDouble("NFsItemCredICMSSN"), 2);
		if (!rst.wasNull()) {
			icms.setVCredICMSSN(vCredICMSSN);
		}
		if (icms.getVCredICMSSN() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor do crédito do icms (simples nacional), não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		if (erroArmazenado) {
			return null;
		}

		return icms;
	}

	/**
	 * Same rules as getIcmsSN201, but without the credit fields. The CSOSN is taken from cst, so
	 * codes sharing this group keep their own value.
	 */
	private static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 getIcmsSN202(ResultSet rst, String cst) throws SQLException {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202();

		icms.setOrig(cst.substring(0, 1));
		if (!icms.getOrig().equals("0") && !icms.getOrig().equals("1") && !icms.getOrig().equals("2")
				&& !icms.getOrig().equals("3") && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
				&& !icms.getOrig().equals("6") && !icms.getOrig().equals("7") && !icms.getOrig().equals("8")) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", código de origem da mercadoria, inválido. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		icms.setCSOSN(cst.substring(1, 4));

		String modBCST = rst.getString("NFsItemModBCICMSST");
		if (modBCST != null && !modBCST.isEmpty()) {
			icms.setModBCST(modBCST);
		}
		if (icms.getModBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", modalidade de determinação da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		} else {
			if (!icms.getModBCST().equals("0") && !icms.getModBCST().equals("1") && !icms.getModBCST().equals("2")
					&& !icms.getModBCST().equals("3") && !icms.getModBCST().equals("4") && !icms.getModBCST().equals("5")
					&& !icms.getModBCST().equals("6")) {
				armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
						+ ", modalidade '" + icms.getModBCST() + "' de determinação da base de cálculo do icms substituição tributária, inválida. (icms csosn=" + cst.substring(1, 4) + ")");
			}
		}

		String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
		if (!rst.wasNull()) {
			if (!pMVAST.equals("0.00")) {
				icms.setPMVAST(pMVAST);
			}
		}
		String pRedBCST = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
		if (!rst.wasNull()) {
			if (!pRedBCST.equals("0.00")) {
				icms.setPRedBCST(pRedBCST);
			}
		}
		String vBCST = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setVBCST(vBCST);
		}
		if (icms.getVBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String pICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setPICMSST(pICMSST);
		}
		if (icms.getPICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", alíquota do imposto do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String vICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
		if (!rst.wasNull()) {
			icms.setVICMSST(vICMSST);
		}
		if (icms.getVICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		if (erroArmazenado) {
			return null;
		}

		return icms;
	}

	/**
	 * Builds the ICMSSN500 group for retained substitution tax. The optional columns are probed
	 * with campoExiste so that a table without them still produces a group.
	 */
	private static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 getIcmsSN500(ResultSet rst, String cst) throws SQLException {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500();

		icms.setOrig(cst.substring(0, 1));
		if (!icms.getOrig().equals("0") && !icms.getOrig().equals("1") && !icms.getOrig().equals("2")
				&& !icms.getOrig().equals("3") && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
				&& !icms.getOrig().equals("6") && !icms.getOrig().equals("7") && !icms.getOrig().equals("8")) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", código de origem da mercadoria, inválido. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// The CSOSN is fixed to "500".
		icms.setCSOSN("500");

		// When the column exists but holds NULL, the field stays unset. When the column does not
		// exist, the field becomes "0.00".
		if (campoExiste("NFsItems", "NFsItemVBCSTRet")) {
			String vBCSTRet = Uteis.decimalFormate(rst.getDouble("NFsItemVBCSTRet"), 2);
			if (!rst.wasNull()) {
				icms.setVBCSTRet(vBCSTRet);
			}
		} else {
			// Absence of the column is treated as a zero value rather than a missing one.
			icms.setVBCSTRet("0.00");
		}

		// This read has no wasNull check, so a NULL column is formatted the same as a zero value.
		if (campoExiste("NFsItems", "NFsItemPST")) {
			String pST = Uteis.decimalFormate(rst.getDouble("NFsItemPST"), 2);
			if (pST != null && !pST.isEmpty()) {
				icms.setPST(pST);
			}
		} else {
			icms.setPST("0.00");
		}

		// This field has no fallback and stays unset when the column is absent or NULL.
		if (campoExiste("NFsItems", "NFsItemVICMSSubstituto")) {
			String vICMSSubstituto = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSSubstituto"), 2);
			if (!rst.wasNull()) {
				icms.setVICMSSubstituto(vICMSSubstituto);
			}
		}

		// Same fallback rule as NFsItemVBCSTRet.
		if (campoExiste("NFsItems", "NFsItemVICMSSTRet")) {
			String vICMSSTRet = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSSTRet"), 2);
			if (!rst.wasNull()) {
				icms.setVICMSSTRet(vICMSSTRet);
			}
		} else {
			icms.setVICMSSTRet("0.00");
		}

		if (erroArmazenado) {
			return null;
		}

		return icms;
	}

	/**
	 * Builds the ICMSSN900 group, which carries both the normal ICMS fields and the
	 * substitution-tax fields. All of them are required except the percentages and the credit.
	 */
	private static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 getIcmsSN900(ResultSet rst, String cst) throws SQLException {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900();

		icms.setOrig(cst.substring(0, 1));
		if (!icms.getOrig().equals("0") && !icms.getOrig().equals("1") && !icms.getOrig().equals("2")
				&& !icms.getOrig().equals("3") && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
				&& !icms.getOrig().equals("6") && !icms.getOrig().equals("7") && !icms.getOrig().equals("8")) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", código de origem da mercadoria, inválido. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		icms.setCSOSN("900");

		// Accepted normal-base modalities are "0" through "3", which is narrower than the "0"
		// through "6" accepted for the ST modality below.
		String modBC = rst.getString("NFsItemModBCICMS");
		if (modBC != null && !modBC.isEmpty()) {
			icms.setModBC(modBC);
		}
		if (icms.getModBC() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", modalidade de determinação da base de cálculo, não informada. (icms csosn=" + cst.substring(1, 4) + ")");
		} else {
			if (!icms.getModBC().equals("0") && !icms.getModBC().equals("1") && !icms.getModBC().equals("2")
					&& !icms.getModBC().equals("3")) {
				armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
						+ ", modalidade '" + icms.getModBC() + "' de determinação da base de cálculo, inválida. (icms csosn=" + cst.substring(1, 4) + ")");
			}
		}

		// The normal base reduction is omitted when NULL or "0.00", just like the ST reduction.
		String redBC = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"), 2);
		if (!rst.wasNull()) {
			if (!redBC.equals("0.00")) {
				icms.setPRedBC(redBC);
			}
		}

		String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
		if (!rst.wasNull()) {
			icms.setVBC(vbc);
		}
		if (icms.getVBC() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor da base de cálculo do icms, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// The column name NFsItemAliqICMN is used exactly as the table defines it.
		String picms = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
		if (!rst.wasNull()) {
			icms.setPICMS(picms);
		}
		if (icms.getPICMS() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", alíquota do imposto do icms, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String vicms = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
		if (!rst.wasNull()) {
			icms.setVICMS(vicms);
		}
		if (icms.getVICMS() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor do icms, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String modBCST = rst.getString("NFsItemModBCICMSST");
		if (modBCST != null && !modBCST.isEmpty()) {
			icms.setModBCST(modBCST);
		}
		if (icms.getModBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", modalidade de determinação da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		} else {
			if (!icms.getModBCST().equals("0") && !icms.getModBCST().equals("1") && !icms.getModBCST().equals("2")
					&& !icms.getModBCST().equals("3") && !icms.getModBCST().equals("4") && !icms.getModBCST().equals("5")
					&& !icms.getModBCST().equals("6")) {
				armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
						+ ", modalidade '" + icms.getModBCST() + "' de determinação da base de cálculo do icms substituição tributária, inválida. (icms csosn=" + cst.substring(1, 4) + ")");
			}
		}

		String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
		if (!rst.wasNull()) {
			if (!pMVAST.equals("0.00")) {
				icms.setPMVAST(pMVAST);
			}
		}
		String pRedBCST = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
		if (!rst.wasNull()) {
			if (!pRedBCST.equals("0.00")) {
				icms.setPRedBCST(pRedBCST);
			}
		}
		String vBCST = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setVBCST(vBCST);
		}
		if (icms.getVBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String pICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setPICMSST(pICMSST);
		}
		if (icms.getPICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", alíquota do imposto do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String vICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
		if (!rst.wasNull()) {
			icms.setVICMSST(vICMSST);
		}
		if (icms.getVICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// In this group the credit fields are optional, are read from NFsItemAliqICMSSN and
		// NFsItemICMSSN, and raise no error when NULL.
		String pCredSN = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSSN"), 2);
		if (!rst.wasNull()) {
			icms.setPCredSN(pCredSN);
		}

		String vCredICMSSN = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSN"), 2);
		if (!rst.wasNull()) {
			icms.setVCredICMSSN(vCredICMSSN);
		}

		// Every check above runs before this return, so all problems found in one row are stored
		// together.
		if (erroArmazenado) {
			return null;
		}

		return icms;
	}

}
