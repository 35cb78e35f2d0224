/*
 * Holds a 44-character access key for NFe, CTe or MDFe documents. It can wrap an existing key or
 * build one from a document's fields: UF code, emission year and month, issuer CNPJ or CPF, model,
 * series, number, emission type and numeric code, followed by a check digit from calcDv. The
 * getters slice fixed positions of the stored string, so they assume the standard layout.
 */
package com.quadelor.dfe;

import br.inf.portalfiscal.cte.TCTe;
import br.inf.portalfiscal.mdfe.TMDFe;
import br.inf.portalfiscal.nfe.TNFe;

import com.quadelor.uteis.Uteis;

import java.math.BigInteger;
import java.util.Date;

public class Chave {

    private final String strChave;

    /**
     * Accepts only strings of exactly 44 characters and does not verify the check digit.
     */
    Chave(String chave) throws Exception {
	if (chave != null && chave.length() == 44) {
	    strChave = chave;
	}
	else {
	    throw new Exception("A Chave deve ter 44 caracteres");
	}
    }

    public Chave(TNFe.InfNFe infNFe) {
	Date dhEmi = Uteis.strToDate(infNFe.getIde().getDhEmi(),
		"yyyy-MM-dd'T'HH:mm:ss");
	String cnpjCpf = infNFe.getEmit().getCNPJ();
	if (cnpjCpf == null || cnpjCpf.isEmpty()) {
	    cnpjCpf = infNFe.getEmit().getCPF();
	}
	// Each numeric part has zeros prepended and is passed to texto2NFe with its width and
	// left-truncation mode, giving the fixed widths of 14, 3, 9 and 8 that the getters depend on.
	String chNFe = infNFe.getIde().getCUF()
		+ Uteis.dateFormate(dhEmi, "yyMM")
		+ Uteis.texto2NFe("00000000000000" + cnpjCpf, 14,
			Uteis.TipoTruncaFrase.ESQUERDA) + infNFe.getIde().getMod()
		+ Uteis.texto2NFe("000" + infNFe.getIde().getSerie(),
			3, Uteis.TipoTruncaFrase.ESQUERDA)
		+ Uteis.texto2NFe("000000000" + infNFe.getIde().getNNF(),
			9, Uteis.TipoTruncaFrase.ESQUERDA)
		+ infNFe.getIde().getTpEmis()
		+ Uteis.texto2NFe("00000000" + infNFe.getIde().getCNF(),
			8, Uteis.TipoTruncaFrase.ESQUERDA);
	strChave = chNFe + calcDv(chNFe);
    }

    public Chave(TCTe.InfCte infCTe) {
	String strData = infCTe.getIde().getDhEmi();
	Date dhEmi;
	if (strData == null) {
	    // A CTe without an emission date gets the current year and month in its key.
	    dhEmi = new Date(); // Data atual
	}
	else {
	    dhEmi = Uteis.strToDate(infCTe.getIde().getDhEmi(),
		    "yyyy-MM-dd'T'HH:mm:ss");
	}
	String cnpjCpf = infCTe.getEmit().getCNPJ();
	String strChave = infCTe.getIde().getCUF()
		+ Uteis.dateFormate(dhEmi, "yyMM")
		+ Uteis.texto2NFe("00000000000000" + cnpjCpf, 14,
			Uteis.TipoTruncaFrase.ESQUERDA) + infCTe.getIde().getMod()
		+ Uteis.texto2NFe("000" + infCTe.getIde().getSerie(),
			3, Uteis.TipoTruncaFrase.ESQUERDA)
		+ Uteis.texto2NFe("000000000" + infCTe.getIde().getNCT(),
			9, Uteis.TipoTruncaFrase.ESQUERDA)
		+ infCTe.getIde().getTpEmis()
		+ Uteis.texto2NFe("00000000" + infCTe.getIde().getCCT(),
			8, Uteis.TipoTruncaFrase.ESQUERDA);
	// The check digit is added only when the built prefix has exactly 43 characters; otherwise the
	// prefix is stored as built, and getCDv then no longer returns a separate digit.
	if (strChave != null && strChave.length() == 43) {
	    strChave += calcDv(strChave);
	}
	this.strChave = strChave;
    }

    public Chave(TMDFe.InfMDFe inf) {
	Date dhEmi = Uteis.strToDate(inf.getIde().getDhEmi(),
		"yyyy-MM-dd'T'HH:mm:ss");
	String cnpjCpf = inf.getEmit().getCNPJ();
	// Falls back to the CPF only when the CNPJ is null; an empty CNPJ is kept.
	if (cnpjCpf == null) {
	    cnpjCpf = inf.getEmit().getCPF();
	}
	String strChave = inf.getIde().getCUF()
		+ Uteis.dateFormate(dhEmi, "yyMM")
		+ Uteis.texto2NFe("00000000000000" + cnpjCpf, 14,
			Uteis.TipoTruncaFrase.ESQUERDA) + inf.getIde().getMod()
		+ Uteis.texto2NFe("000" + inf.getIde().getSerie(),
			3, Uteis.TipoTruncaFrase.ESQUERDA)
		+ Uteis.texto2NFe("000000000" + inf.getIde().getNMDF(),
			9, Uteis.TipoTruncaFrase.ESQUERDA)
		+ inf.getIde().getTpEmis()
		+ Uteis.texto2NFe("00000000" + inf.getIde().getCMDF(),
			8, Uteis.TipoTruncaFrase.ESQUERDA);
	if (strChave != null && strChave.length() == 43) {
	    strChave += calcDv(strChave);
	}
	this.strChave = strChave;
    }

    public String getCUF() {
	return strChave.substring(0, 2);
    }

    /**
     * The 14-digit issuer field, at positions 6 to 20 after the UF code and the year-month part.
     */
    public String getCnpjCpf() {
	return strChave.substring(6, 20);
    }

    public String getMod() {
	return strChave.substring(20, 22);
    }

    public String getSerie() {
	return strChave.substring(22, 25);
    }

    public String getNNF() {
	return strChave.substring(25, 34);
    }

    public String getTpEmis() {
	return strChave.substring(34, 35);
    }

    public String getCodigoId() {
	return strChave.substring(35, 43);
    }

    /**
     * Calcula o Digito verificador da chave (módulo 11, pesos de 2 a 9).
     * 
     * @param chave
     *            - posições da chave de acesso, sem o digito verificador
     * @return 1 digito verificador
     */
    public String calcDv(String chave) {
	final byte MAX_NUMERO_PESO = 9;
	byte nPeso = 2;
	byte nDig;
	int soma = 0;
	int nDigDv;
	// Walks the digits from right to left with weights 2, 3, ... 9, then 2 again. For example, for
	// "12" it computes 2*2 + 1*3 = 7.
	for (nDig = (byte) chave.length(); nDig > 0; nDig--) {
	    if (nPeso > MAX_NUMERO_PESO) {
		nPeso = 2;
	    }
	    soma += Integer.parseInt(chave.substring(nDig - 1, nDig)) * nPeso;
	    nPeso++;
	}

	final byte MAX_NUM_MODULO = 11;
	// A remainder of 0 or 1 gives digit 0, and any other remainder r gives 11 - r; in the example
	// above, 7 gives 4. Each input character must be a decimal digit, or parseInt throws.
	nDigDv = soma % MAX_NUM_MODULO;
	if (nDigDv <= 1) {
	    nDigDv = 0;
	}
	else {
	    nDigDv = MAX_NUM_MODULO - nDigDv;
	}
	return String.valueOf(nDigDv);
    }

    public String getChave() {
	return strChave;
    }

    /**
     * Assumes the stored key ends with its check digit.
     */
    public String getChaveSemDv() {
	int len = strChave.length();
	return strChave.substring(0, len - 1);
    }

    public TipoDocumento getTipoDocumento() {
	String modelo = strChave.substring(20, 22);
	return TipoDocumento.get(modelo);
    }

    /**
     * Returns null when the stored key is shorter than 44 characters, because substring then
     * throws.
     */
    public String getCDv() {
	try {
	    return strChave.substring(43, 44);
	}
	catch (Exception e) {
	    return null;
	}
    }

    public BigInteger getDvAsBigInteger() {
	String dv = getCDv();
	if (dv == null) {
	    return null;
	}
	return new BigInteger(dv);
    }

    @Override
    public String toString() {
	return strChave;
    }
}
