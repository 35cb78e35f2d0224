/*
 * Lists event types with their six-digit code, description and layout version; getTipoEvento
 * returns the constant whose code equals the given string.
 */
package com.quadelor.dfe;

public enum TipoEvento {
	
	CARTA_CORRECAO("110110", "Carta de Correcao", "1.00")
	, CANCELAMENTO("110111", "Cancelamento", "1.00")
	, MDFE_ENCERRAMENTO("110112", "Encerramento", "1.00")
	, MANISFESTACAO_DESTINATARIO_CONFIRMACAO("210200", "Confirmacao da Operacao", "1.00")
	, MANISFESTACAO_DESTINATARIO_CIENCIA("210210", "Ciencia da Operacao", "1.00")
	, MANISFESTACAO_DESTINATARIO_DESCONHECIMENTO("210220", "Desconhecimento da Operacao", "1.00")
	, MANISFESTACAO_DESTINATARIO_NAO_REALIZADA("210240", "Operacao nao Relaizada", "1.00")
	, EPEC("110140", "EPEC", "1.00");
	
	private final String tpEvento;
	private final String descricao;
	private final String versao;

	private TipoEvento(String tpEvento, String descricaoEvento, String versaoEvento) {
		this.tpEvento = tpEvento;
		this.descricao = descricaoEvento;
		this.versao = versaoEvento;
	}

	public String getTpEvento() {
		return this.tpEvento;
	}

	public String getDescricao() {
		return this.descricao;
	}

	public String getVersao() {
		return this.versao;
	}

	/**
	 * Compares the stored code with equals, so a null argument, or a code with extra spaces,
	 * matches nothing and yields null. All eight codes are distinct, so at most one constant can
	 * match.
	 */
	public static TipoEvento getTipoEvento(String tpEvento) {
		for (TipoEvento tipoEvento : TipoEvento.values()) {
			if (tipoEvento.getTpEvento().equals(tpEvento)) {
				return tipoEvento;
			}
		}
		return null;
	}
}
