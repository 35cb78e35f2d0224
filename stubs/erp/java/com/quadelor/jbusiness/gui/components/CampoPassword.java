// Stand-in for the ERP framework that hosts Principal: com.quadelor.jbusiness.gui.components.CampoPassword (only what the project calls).
package com.quadelor.jbusiness.gui.components;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class CampoPassword {

	/** Asks for a password in a dialog; null when the user cancels. */
	public static char[] getPassword(String titulo, String rotulo) {
		JPasswordField campo = new JPasswordField(20);
		JPanel painel = new JPanel();
		painel.add(new JLabel(rotulo));
		painel.add(campo);
		int opcao = JOptionPane.showConfirmDialog(null, painel, titulo, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (opcao != JOptionPane.OK_OPTION) {
			return null;
		}
		return campo.getPassword();
	}
}
