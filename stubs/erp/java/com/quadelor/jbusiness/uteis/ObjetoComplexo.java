// Stand-in for the ERP framework that hosts Principal: com.quadelor.jbusiness.uteis.ObjetoComplexo (only what the project calls).
package com.quadelor.jbusiness.uteis;

/** A file's content as stored in a column (Arquivos.ArqConteudo). The stand-in stores the plain bytes. */
public class ObjetoComplexo {

	public enum TipoConteudo {
		TextoPlano
	}

	private byte[] conteudo;

	/** Only the content is kept: the name and type are not stored by the stand-in. */
	public void setValor(TipoConteudo tipo, String nome, byte[] conteudo) {
		this.conteudo = conteudo;
	}

	public byte[] getArquivo() {
		return conteudo;
	}
}
