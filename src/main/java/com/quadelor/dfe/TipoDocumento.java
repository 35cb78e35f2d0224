/*
 * Maps document model codes to types, looked up either by byte or by numeric string, and gives a
 * two-character form of the code.
 */
package com.quadelor.dfe;

public enum TipoDocumento {

	NFE((byte) 55), CTE((byte) 57), MDFE((byte) 58), NFCE((byte) 65), CTEOS((byte) 67);

	byte code;

	public static TipoDocumento get(String code){
		return get(Byte.parseByte(code));
	}
	
	public static TipoDocumento get(byte code) {
		for (TipoDocumento tipoDocumento : TipoDocumento.values()) {
			if (tipoDocumento.code == code) {
				return tipoDocumento;
			}
		}
		return null;
	}

	private TipoDocumento(byte code) {
		this.code = code;
	}

	byte getCode() {
		return this.code;
	}
	
	/**
	 * Prepends a zero and keeps the last two characters, so 55 becomes "055" and then "55"; every
	 * code defined here therefore comes back unchanged.
	 */
	String getCodeAsString2() {
		String out = "0" + this.code;

		return out.substring(out.length() - 2);
	}
}
