/*
 * Shows a list of XML validation events in a Swing dialog, with entries on top and a description
 * area below in a split pane. Fields under them show the type and the line and column of the
 * selected event. The constructor builds the selection listener before init, because init attaches
 * actionList to the list. Selecting entry i reads eventos.get(i), so list positions must match the
 * events list by index. showErrorDialog wraps the panel from buildMainPanel in a JOptionPane
 * dialog.
 */
package com.quadelor.nfs.nfe;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PainelErroXML {

	private static final long serialVersionUID = 1L;

	// Action
	private ListSelectionListener actionList;

	private JList<?> listErros;
	private JTextArea textAreaDescricao;
	private JTextField textFieldTipo, textFieldLocal;
	private JSplitPane splitPane;
	/**
	 * The list the validator filled; its size fixes the number of entries at construction, and it
	 * is read by index on each selection change.
	 */
	private List<NFeValidadorSchema.EventXSD> eventos;

	public PainelErroXML(List<NFeValidadorSchema.EventXSD> eventos) {
		this.eventos = eventos;
		// Must run before init, which passes actionList to the list, so the listener has to exist
		// by then.
		initAction();
		init();
	}

	private void init() {

		listErros = new JList<>(toArray());
		listErros.setBorder(BorderFactory.createTitledBorder("Erros detectados"));
		listErros.addListSelectionListener(actionList);

		textAreaDescricao = new JTextArea();
		textAreaDescricao.setBorder(BorderFactory.createTitledBorder("Descrição"));
		textAreaDescricao.setLineWrap(true);

		textFieldLocal = new JTextField();
		textFieldTipo = new JTextField();

		// The split pane holds only the list and the description; buildMainPanel places the two
		// text fields separately.
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(listErros), new JScrollPane(textAreaDescricao));

	}

	private void initAction() {

		actionList = new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {

				// An index of -1 means nothing is selected, so there is no event to show.
				if (listErros.getSelectedIndex() > -1) {
					
					updateInfo(eventos.get(listErros.getSelectedIndex()));
				}
			}
		};
	}

	private void updateInfo(NFeValidadorSchema.EventXSD evento) {
		textAreaDescricao.setText(evento.getMensagem());
		textFieldTipo.setText(evento.getTipo());
		textFieldLocal.setText("L: " + evento.getLinha() + " - C: " + evento.getColuna());
	}

	private String[] toArray() {

		String[] erros = new String[eventos.size()];
		for (int i = 0; i < erros.length; i++) {
			// Labels are zero-based to match eventos indexes: three events give "Erro 0", "Erro 1"
			// and "Erro 2".
			erros[i] = "Erro " + i;
		}

		return erros;
	}

	/**
	 * Lays out a four-column grid. The split pane spans all four columns in row 0 and takes the
	 * extra space. Row 1 holds a label, the type field, a label and the location field, and only
	 * the two fields grow horizontally.
	 */
	public JPanel buildMainPanel() {

		JPanel panel = new JPanel(new GridBagLayout());
		Insets insets = new Insets(2, 2, 2, 2);

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.insets = insets;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = 4;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1;
		constraints.weighty = 1;
		panel.add(splitPane, constraints);

		// TIPO
		constraints.insets = insets;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.weightx = 0;
		panel.add(new JLabel("Tipo:", SwingConstants.RIGHT), constraints);

		constraints.insets = insets;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = 1;
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.weightx = 1;
		panel.add(textFieldTipo, constraints);

		// LOCAL
		constraints.insets = insets;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = 1;
		constraints.gridx = 2;
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.weightx = 0;
		panel.add(new JLabel("Local:", SwingConstants.RIGHT), constraints);

		constraints.insets = insets;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = 1;
		constraints.gridx = 3;
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.weightx = 1;
		panel.add(textFieldLocal, constraints);

		return panel;
	}

	public void showErrorDialog() {
		
		JOptionPane optionPane = new JOptionPane(buildMainPanel());
		JDialog dialog = optionPane.createDialog("Validação XML");
		
		// Fixed starting size, but still resizable. setLocationRelativeTo(null) centers the dialog
		// on the screen, and setVisible blocks until the user closes it, because the dialog from
		// createDialog is modal.
		dialog.setSize(400,400);
		dialog.setResizable(true);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
}
