/*
 * Builds the transfer window: a combo box of the serial port names found by SerialPortList,
 * buttons to confirm the port and to quit, a status label and a scrolling log. ptoElegido starts
 * as the first listed port and follows the user's selection. Abrir Puerto copies it into
 * MdePcTransfer_v6.puertoElegido, which releases the waiting main loop. MdePcTransfer_v6 writes
 * status to the public lblAvisos and its log to textArea, and the static lblAnuncios shows the
 * chosen port name.
 */
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import jssc.SerialPort;
import jssc.SerialPortList;

public class PantallaTransfer3 extends JFrame {
	private JPanel contentPane;


	public String ptoElegido="";
	public JComboBox<String> comboBox;
	
	public SerialPort serialPort;

	/**
	 * Static so MdePcTransfer_v6.aviso can set it without a window reference; the constructor
	 * assigns it, so it is null until the first frame is built.
	 */
	public static JLabel lblAnuncios;
	public JButton btnAbrirPuerto;
	public JButton btnSalir;
	public JLabel lblAvisos;
	public JScrollPane scrollPane;
	public JTextArea textArea;

	

	/**
	 * Create the frame.
	 */
	public PantallaTransfer3() {
		
		// Closing the window ends the whole process, as SALIR does.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 503, 574);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);

		
		comboBox = new JComboBox<>();
		
		try {
			 // If no ports are found the list stays empty and ptoElegido stays "", so Abrir Puerto
			 // copies an empty name and main keeps waiting.
			 String[] puertos = SerialPortList.getPortNames();
			 for (int j = 0; j < puertos.length; j++) {
				 comboBox.addItem(puertos[j]);
			 }
			 if (puertos.length > 0) {
				 ptoElegido = puertos[0];
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		
		
		// Registered after the items are added, so it fires only when the user picks an entry.
		// Until then ptoElegido is the first port, which the list shows selected. lblAnuncios is
		// assigned below, before any event can fire.
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ptoElegido = comboBox.getSelectedItem().toString();
				lblAnuncios.setText(ptoElegido);
			}
		});
		
		JLabel lblPuertoElegido = new JLabel("Puerto elegido");
		lblPuertoElegido.setFont(new Font("Tahoma", Font.BOLD, 14));
		
		lblAnuncios = new JLabel("            ");
		btnSalir = new JButton("SALIR");
		btnSalir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				System.exit(0);
			}
		});
		
		btnAbrirPuerto = new JButton("Abrir Puerto");
		btnAbrirPuerto.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Only copies the name; MdePcTransfer_v6 opens the port once its loop sees the
				// value.
				MdePcTransfer_v6.puertoElegido = ptoElegido;
			}
		});

		JLabel lblTitulo = new JLabel("MDE - PC Transfer v6.0");
		lblTitulo.setFont(new Font("Tahoma", Font.BOLD, 20));
		lblTitulo.setHorizontalAlignment(SwingConstants.CENTER);
		
		lblAvisos = new JLabel("Avisos");
		lblAvisos.setFont(new Font("Tahoma", Font.BOLD, 14));
		
		scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	
		GroupLayout gl_contentPane = new GroupLayout(contentPane);
		// Horizontally, the status label and the log area share a left column at fixed widths,
		// with the combo box and both buttons to their right; the title and the port label row
		// span above them.
		gl_contentPane.setHorizontalGroup(
			gl_contentPane.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPane.createSequentialGroup()
							.addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
								.addComponent(lblAvisos, GroupLayout.PREFERRED_SIZE, 348, GroupLayout.PREFERRED_SIZE)
								.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 335, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING, false)
								.addComponent(comboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(btnSalir, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(btnAbrirPuerto)))
						.addComponent(lblTitulo)
						.addGroup(gl_contentPane.createSequentialGroup()
							.addComponent(lblPuertoElegido)
							.addGap(18)
							.addComponent(lblAnuncios)))
					.addContainerGap(32, Short.MAX_VALUE))
		);
		// Vertically: the title, the port label row, then Abrir Puerto above the combo box beside
		// the 391-pixel log, and at the bottom the status label level with SALIR.
		gl_contentPane.setVerticalGroup(
			gl_contentPane.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addGap(24)
					.addComponent(lblTitulo)
					.addGap(18)
					.addGroup(gl_contentPane.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblPuertoElegido)
						.addComponent(lblAnuncios))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPane.createSequentialGroup()
							.addComponent(btnAbrirPuerto)
							.addGap(10)
							.addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 391, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(gl_contentPane.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAvisos)
						.addComponent(btnSalir))
					.addGap(26))
		);
		
		// The text area goes into the scroll pane before the layout is installed;
		// MdePcTransfer_v6.anoto appends to it.
		textArea = new JTextArea();
		scrollPane.setViewportView(textArea);
		contentPane.setLayout(gl_contentPane);

		}
}
