// Stand-in for the ERP framework that hosts Principal: com.quadelor.jbusiness.gui.JOptionPane (only what the project calls).
package com.quadelor.jbusiness.gui;

import java.awt.Component;

public class JOptionPane {

	public static void showMessageDialog(Component pai, String mensagem, String titulo, int tipo) {
		javax.swing.JOptionPane.showMessageDialog(pai, mensagem, titulo, tipo);
	}
}
