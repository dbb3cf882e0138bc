/*
 * Downloads logged records from a device over a serial port and saves them as a text file. main
 * waits until the window's Abrir Puerto button fills puertoElegido, opens the port, and sends 'K'
 * until any byte answers. It then reads a six-byte date and hands over to transfiero. transfiero
 * answers each ONLINE prompt with a block request: the header B99 first, then B00 to B12. After
 * each ACK, leoBloque and compongoFila decode the block into the shared bufferOut, and the run
 * ends with an 'A' echo handshake. graboArchivo then writes bufferOut to a folder and file named
 * from the header, with all state held in static fields.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class MdePcTransfer_v6 {

	public static PantallaTransfer3 pant;
	public static SerialPort com;
	/**
	 * Sized as 13 blocks of 2560 slots, that is 256 rows of 10 values each;
	 * inicializoBufferLecturaDatos zeroes it.
	 */
	public static char[][] bufferIn = new char[13][2560];
	/**
	 * One decoded row per slot, 13 blocks of 256 rows or 3328 entries, filled in order through
	 * indice; a row that fails the date checks is stored as the empty string compongoFila returns.
	 */
	public static String[] bufferOut = new String[(13*256)];
	/**
	 * Empty until the window's Abrir Puerto button copies the chosen port name here; main spins on
	 * it.
	 */
	public static String puertoElegido="";
	/**
	 * Ends the request loop in transfiero; it is set after block 12, when a block has fewer than
	 * 256 filled rows, or on an unexpected token.
	 */
	public static boolean fin=false;
	public static String recibido = "";
	/**
	 * 99 selects the header block (request B99, 20 bytes read by leoBloque99); after it transfiero
	 * moves to 0 and counts up to 13.
	 */
	public static int blk=99;
	public static String blk99="";
	public static String bloque="";
	/**
	 * The 10 values of the row being read; set to Integer.MAX_VALUE on init, so a row that was
	 * never filled fails compongoFila's checks.
	 */
	public static int[] fila = new int[10];
	public static String nomEquipo = "";
	public static String nomArch = "";
	/**
	 * Next free slot in bufferOut, carried across blocks; leoBloque99 does not touch it, so data
	 * block n fills slots n*256 to n*256+255.
	 */
	public static int indice = 0;
	public static int lineasLlenas;
	
	public static void main(String[] args) {
		pant = new PantallaTransfer3();
		pant.setVisible(true);
		pant.repaint();

		int c=0, j=0;

		// Busy-waits for the button in PantallaTransfer3, rewriting the label on every pass.
		while (puertoElegido.compareTo("")==0) {
			// espero...
			pant.lblAvisos.setText("Elija el puerto de conexion y pulse Abrir Puerto");
		}
		System.out.println("Puerto elegido: " + puertoElegido);
		pant.lblAvisos.setText("Pulse el bot\ufffdn Abrir Puerto");
		
		// Opens the port at 9600 baud, 8 data bits, 1 stop bit, no parity.
		seteoCom(puertoElegido);

		// Inicio del protocolo hasta recibir una "K"
		int cod=0;
		String fechaP3="";
		// The first K goes out, then another K is written on each pass while nothing has arrived;
		// the first byte to arrive ends the loop and readString(1) reads and drops it. On a port
		// error c is reset and the outer loop tries again.
		while (cod==0) {
			pant.lblAvisos.setText("Esperando conexion con MDE. Intentos " + c);
			try {
				com.writeByte((byte)'K');
				while (com.getInputBufferBytesCount()<=0) {

					if (com.writeByte((byte)'K')) {
						pant.lblAvisos.setText("Se ha enviado una K a Placa3 Intentos: " + c);
					}
					else {
						pant.lblAvisos.setText("NADA en el buffer de entrada");
					};

					c++;	
				}

				pant.lblAvisos.setText("Algo en el buffer de entrada");
				cod=1;
				com.readString(1);
				c=0;
				
			} catch (SerialPortException e) {
				System.out.println("Error al leer la K: " + e.getMessage());
				c=0;
			}
			c++;
			pant.repaint();
		}
		
		// Leo fecha de Placa3
		try {
			// Spins until all six date bytes are buffered. Java bytes are signed, so a value above
			// 127 would print as negative; seconds are only logged.
			while (com.getInputBufferBytesCount()<6) {
			}
			byte[] num = com.readBytes(6);

			int anio = num[0];
			System.out.println("anio num[0]=" + num[0]);
			int mes = num[1];
			System.out.println("mes num[1]=" + num[1]);
			int dia = num[2];
			System.out.println("dia num[2]=" + num[2]);
			int hora = num[3];
			System.out.println("hora num[3]=" + num[3]);
			int min = num[4];
			System.out.println("min num[4]=" + num[4]);
			int seg = num[5];
			System.out.println("seg num[5]=" + num[5]);
			// Example: bytes 24, 5, 9, 14, 30 give "9/5/24  14:30".
			fechaP3 = dia + "/" + mes + "/" + anio + "  " + hora + ":"+ min;
			pant.textArea.append("Fecha de Placa3: " + fechaP3);
			System.out.println("Fecha de Placa3: " + fechaP3);
		} catch (SerialPortException e) {
			e.printStackTrace();
		}

		// Una vez recibida la K espero que el usuario me indique
		// una opcion a traves del puerto serie

		System.out.println("He elegido el puerto " + puertoElegido);
		inicializoBufferLecturaDatos();
		System.out.println("A la espera de recibir un 2");

		c=0;
		c++;
		pant.lblAvisos.setText("\ufffdCONECTADO AL EQUIPO");
		try {
			// Reopens the port if needed, then waits for any byte; the port is then closed and
			// transfiero opens a new SerialPort on the same name.
			if (!com.isOpened()) {
				com.openPort();
			}
			while (com.getInputBufferBytesCount()==0) {
			}

		} catch (SerialPortException e) {
			System.out.println("Error al leer la opcion 2: " + e.getMessage());
		}

		try {
			com.closePort();
		} catch (SerialPortException e) {
			System.out.println("Error al cerrar el puerto");
		}

		// Returns "OK" only after the final A echo; any other result skips writing the file.
		String m=transfiero(puertoElegido);
		if (m.compareTo("OK")==0) {
			// Salida por consola para depurar
			System.out.println("Longitud del bufferOut: " + bufferOut.length);
			int cuento=0;
			// A filled row is 26 characters when each date and time field has two digits (8 date,
			// 5 time, 11 volume, 2 spaces), so length over 25 counts filled rows and skips the
			// empty ones.
			for(j=0;j<bufferOut.length;j++) {
				String cade=bufferOut[j];
				if (cade.length()>25) {
					cuento++;
				};
			}
			System.out.println("Numero de registros con datos: " + cuento);
			
			if (graboArchivo()) {
				pant.lblAvisos.setText("Pulse SALIR para cerrar el programa");
			}
			else {
				pant.lblAvisos.setText("Ha ocurrido un error al descargar los datos y grabar el archivo");
			}
		}
		else {
			pant.lblAvisos.setText("Ha ocurrido un error al descargar los datos y grabar el archivo");
		}
	}

	/**
	 * Returns false if the file could not be written.
	 */
	public static boolean graboArchivo() {
		FileWriter fichero = null;
		PrintWriter pw = null;
		int j;

		// Creo el directorio del equipo
		File folder =  new File("." + File.separator + nomEquipo);
		// nomEquipo and nomArch come from the header block. dentroDe requires the folder to
		// resolve inside the working directory and the file inside the folder; otherwise the
		// IOException below makes the method return false.
		File archivo = new File(folder, nomArch);
		try {
			if (!dentroDe(new File("."), folder) || !dentroDe(folder, archivo)) {
				throw new IOException("Nombre de equipo o de archivo no valido: " + nomEquipo + " / " + nomArch);
			}
			if (!folder.exists()) {
				// mkdir creates one level only; a false result is not checked here, and FileWriter
				// then throws if the folder is still absent.
				boolean g=folder.mkdir();
				if (g) {
					System.out.println("Directorio creado: " + folder.getAbsolutePath());
				};
			}
			
			//Creo el Archivo
			fichero = new FileWriter(archivo);
			System.out.println("Creado el archivo: " + nomArch);
			anoto("Creado el archivo: " + nomArch);
			
			pw = new PrintWriter(fichero);

			// Writes all 3328 slots, the empty ones as blank lines, so each row's line number
			// matches its slot in bufferOut.
			for (j = 0; j < bufferOut.length; j++) {
				pw.println(bufferOut[j]);
			}
			System.out.println("Terminada la creaci\u00f3n del archivo");
			anoto("Terminada la grabacion del archivo OK");


			fichero.close();
			pant.lblAvisos.setText("Pulse SALIR para terminar el programa");
			return true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Compares canonical paths, which resolve . and .. and links. Appending the separator stops
	 * /data2 from matching base /data, and the length test rejects f equal to base. Example: base
	 * /data with /data/EQ1 passes, while /data/EQ1/../.. resolves to / and fails.
	 */
	private static boolean dentroDe(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		String p = f.getCanonicalPath();
		String prefijo = b.endsWith(File.separator) ? b : b + File.separator;
		return p.startsWith(prefijo) && p.length() > prefijo.length();
	}

	public static void muestroSalida() {
		for (int l=0; l<bufferOut.length; l++) {
			System.out.println("Buffer Out " + l + " : " + bufferOut[l]);
		}
	}

	public static void inicializoBufferLecturaDatos() {
		int j,b,d;
		System.out.println("Entro a inicializo");
		for (j=0;j<10;j++) {
			fila[j]=Integer.MAX_VALUE;
		}

		for (b=0;b<13;b++) {
			for (d=0;d<2560;d++) {
				bufferIn[b][d]=0;
			}
		}

		for (b=0;b<(13*256);b++) {
			bufferOut[b]="";
		}
		System.out.println("Salgo de inicializo");
	}

	/**
	 * Builds one text row from the 10 values: f[1] day, f[0] month, f[9] year, f[2] hour, f[3]
	 * minute, f[4] to f[7] volume; f[8] is not read. An out-of-range day, month, hour or minute
	 * returns "", which callers count as an empty row.
	 */
	public static String compongoFila(int[] f) {
		String fil="";
		String vacio = "           ";
		boolean corrupto=false;
		float m3=0.0f;

		// DD MM AA HH MM

		// chequeo si hay algo mal
		if ((f[1]<1)||(f[1]>31)) corrupto=true;
		if ((f[0]<1)||(f[0]>12)) corrupto=true;
		if ((f[2]<0)||(f[2]>23)) corrupto=true;
		if ((f[3]<0)||(f[3]>59)) corrupto=true;
		if (corrupto) return "";


		String fecha = cereo((char)f[1])+ "/" +cereo((char)f[0])+ "/" +cereo((char)f[9]);
		String hora = cereo((char)f[2])+ ":" +cereo((char)f[3]);
		// volumen en bytes 4..7, el menos significativo primero
		int val = f[4] + f[5]*256 + f[6]*256*256 + f[7]*256*256*256;
		m3 = (float)val/10;
		String aux=String.valueOf(m3);
		aux.replace('.', ',');
		int largo=aux.length();
		// Right-aligns the volume in 11 characters: "30.8" has length 4, so 7 spaces come first.
		String vol = vacio.substring(0, vacio.length()-largo) + aux;
		fil = fecha + " " + hora + " " + vol;

		return fil;
	}

	/**
	 * Renders the character's numeric code in decimal with a leading zero below 10: 7 gives "07",
	 * 23 gives "23".
	 */
	public static String cereo(char b) {
		int n = b;
		String conCeros = "";
		if (n<10) {
			conCeros = "0"+n;
		}
		else {
			conCeros = ""+n;
		}
		return conCeros;
	}

	public static String transfiero(String puerto) {
		seteoCom(puerto);
		pant.repaint();
		int k;
		System.out.println("Entro al while de transfiero");
		while (fin == false) {
			recibido=leoLetras(); 

			System.out.println("Recibi-1: " + recibido);
			// ONLINE is the device's prompt for the next request; pidoBloque picks B99 or Bnn from
			// blk.
			if (recibido.indexOf("ONLINE")>=0) {
				pidoBloque();
			}
			else {

				if (recibido.indexOf("ACK")>=0) { // recibo un ACK
					System.out.println("Recibi-2: " + recibido);
					// Leo el bloque transmitido
					String resp = leoBloque();
					if (resp.indexOf("OK")==0) {
						System.out.println("Recibi-3: " + recibido);
						System.out.println("Recibido el bloque: " + blk);
						// After the header block blk becomes 0; after block 12 it becomes 13,
						// which sets fin and ends the loop.
						if (blk==99) {
							blk=0; 
						}
						else {
							blk++; 
							if (blk==13) fin=true;
						}
					}
					else {
						System.out.println("ERROR, n o se ha recibodo OK");
					}
				}
				else {
					System.out.println("Recibi algo raro: " + recibido);
					fin=true;
				}
			}
			pant.repaint();
		}
		System.out.println("FIN DE LA TRANSFERENCIA");
		anoto("FIN DE LA TRANSFERENCIA");
		// The reply after the loop must contain ONL for the closing echo to start; any other reply
		// returns ERROR.
		String r = leoLetras();
		if (r.indexOf("ONL")>=0) { // recibo un ONLINE
			recibido="";
			k=0;
			// Stops at the first reply containing an A or after 10 sends; k then holds the number
			// of sends made.
			while ((recibido.indexOf('A')<0)&(k<10)) { // reenviar el caracter A hasta 10 veces
				System.out.println("Envio una A. intento Nro: " + k);
				escriboChar('A');
				recibido=leoLetras();
				k++;
			}
			if (recibido.indexOf('A')>=0) {
				anoto("Recibido el ECO de A : en " + k + " intentos");
				anoto("Se ha cerrado la comunicaci\ufffdn con el MDE");
				System.out.println("Recibido el ECO de A : en " + k + " intentos");
				System.out.println("Recibi-1: " + recibido);
				return "OK";
			}
			else {
				anoto("No se ha recibido el eco de A. Recibido "); // No se ha recibido el caracter A
				System.out.println("No se ha recibido el eco de A. Recibido ");
				System.out.println("Recibi-1: " + recibido);
				return "ERROR";
			}
		}
		return "ERROR";

	}

	/**
	 * blk 0 to 12 sends B00 to B12; any value of 13 or more, including the starting 99, sends B99.
	 */
	public static void pidoBloque() {
		if (blk<13) {
			String bloque = compongoBlk(blk);
			pidoBloque(bloque);
			System.out.println("bloque pedido: " + bloque);
		}
		else {
			pidoBloque("B99");
		}
	}

	/**
	 * Sends the request one character at a time through escriboChar.
	 */
	public static void pidoBloque(String cadena) {
		int j=0;
		char[] bloque = cadena.toCharArray();
		System.out.println("Pedido: " + cadena);
		for (j=0;j<bloque.length;j++) {
			escriboChar(bloque[j]);
		}
		System.out.println("He pedido el bloque: " + cadena);
	}


	/**
	 * For a data block, reads 256 rows of 10 values into fila, decodes each with compongoFila and
	 * stores it at bufferOut[indice]. A block with fewer than 256 rows longer than 20 characters
	 * sets fin, so a short block is the last. Any exception prints the block, row and slot indexes
	 * and ends the process with System.exit(0).
	 */
	public static String leoBloque() {
		String fi="";
		int b=0;
		lineasLlenas=0;

		// Paso al buffer de salida los registros del bloque recibido
		try {
			if (blk<13) {

				System.out.println("entrada a leoBloque: " + blk);
				for (b=0;b<256;b++) {
					// Waits for at least one buffered byte before the row's ten single-value
					// reads.
					while (com.getInputBufferBytesCount()==0) {
					}

					for(int j=0;j<10;j++) {
						int[] leido = com.readIntArray(1);
						fila[j]=leido[0];
					}

					fi=compongoFila(fila);
					if (fi.length()>20) lineasLlenas++;
					bufferOut[indice] = fi;
					indice++;
				}
				anoto("Bloque recibido: " + blk + "  Nro. de registros: " + lineasLlenas);
				System.out.println("Bloque " + blk + "- Numero de registros transferidos: " + lineasLlenas);
				pant.lblAvisos.setText("Bloque: " + blk + "  Registros: " + lineasLlenas);
				if (lineasLlenas<256) {
					fin = true;
					System.out.println("Hago que fin valga true para salir");
				}
				lineasLlenas = 0;
			}
			else {
				leoBloque99();
			}

		} catch (Exception e) {
			System.out.println("ERROR en leoBloque: " + e.getMessage());
			System.out.println("Indice de Bloque: " + blk);
			System.out.println("Indice de byte: " + b);
			System.out.println("Indice del bufferOut: " + indice);
			System.exit(0);
		}
	
		return "OK";
	}

	/**
	 * Reads the 20-byte header one byte at a time: characters 0 to 9 become nomEquipo and 10 to 19
	 * the file name suffix, so ABCDEFGHIJ followed by 0123456789 gives ABCDEFGHIJ-0123456789.txt.
	 */
	public static void leoBloque99() {

		blk99 = "";
		int j=0;
		try {
			for(j=0;j<20;j++) {
				byte[] b9 = com.readBytes(1);
				blk99 = blk99 + (char)b9[0];
			}
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		nomEquipo = blk99.substring(0, 10);
		nomArch = nomEquipo + "-" +blk99.substring(10)+".txt";
		anoto("Equipo: " + nomEquipo);
		anoto("Archivo: " + nomArch);
		System.out.println("Equipo: " + nomEquipo);
		System.out.println("Archivo: " + nomArch);
		System.out.println("Bloque 0: " + blk99);
	}

	/**
	 * Skips characters whose numeric value is negative, then dispatches on the first kept
	 * character. 'O' reads 5 more ("ONLINE"), 'A' reads up to 2 more ("ACK", or the lone "A" echo
	 * when nothing follows within half a second), 'F' returns "F" and 'R' returns "R". Any other
	 * character returns "". The O, A and F cases also discard the rest of the input buffer.
	 */
	public static String leoLetras() {
		System.out.println("Estoy en leoLetras");
		String resp="", l="";
		int j;
		char c1;
		try {
			while (com.getInputBufferBytesCount()==0) {
			}
			// getNumericValue is -1 for characters with no numeric value, such as spaces, control
			// characters and punctuation, while digits and Latin letters give 0 or more, so the
			// loop stops at the first letter or digit.
			do {
				l = com.readString(1);
				c1 = l.charAt(0);
			} while (Character.getNumericValue(c1)<0);
			c1 = l.charAt(0);
			System.out.println("Caracter leido: " + c1 + " ascii: " + Character.getNumericValue(c1));
			if (c1 == 'O') {
				// leo 5 bytes
				for (j=0;j<5;j++) {
					while (com.getInputBufferBytesCount()==0) {
					}
					l += com.readString(1);
				}
				resp=l;
				l="";
				borroBuffer();
			}
			else {
				if (c1 == 'A') {
					// leo 2 bytes ("CK" de un ACK). El eco de la A final llega solo.
					try {
						for (j=0;j<2;j++) {
							// Each read waits at most 500 ms; on a timeout the letters read so far
							// are kept.
							l += com.readString(1, 500);
						}
					} catch (SerialPortTimeoutException e) {
					}
					resp=l;
					l="";
					borroBuffer();
				}
				else {
					if (c1 == 'F') {
						resp=l;
						l="";
						borroBuffer();
					}
					else {
						if (c1 == 'R') {
							resp=l;

						}
					}
				}
			}

		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		System.out.println("Retorno: " + resp);
		return resp;
	}

	/**
	 * Drops everything in the receive buffer, so bytes left after a token are not read as the
	 * start of the next one.
	 */
	public static void borroBuffer() {
		try {
			com.purgePort(SerialPort.PURGE_RXCLEAR);
		} catch (SerialPortException e) {

			e.printStackTrace();
		}
	}

	public static String compongoBlk(int b) {
		if (b<10) {
			return "B0" + b;
		}
		else {
			return "B" + b;
		}
	}

	/**
	 * Sends the character's code through writeInt; errors are printed to standard error and not
	 * passed on, so callers such as pidoBloque carry on.
	 */
	public static void escriboChar(char c) {
		try {
			com.writeInt(c);
			System.err.println("Se ha enviado en caracter (" + c + ") al puerto Serie");
		}
		catch (Exception e) {
			System.err.println("Error en escriboChar (" + c + ")");
			e.printStackTrace();
		};
	}

	/**
	 * Writes to the static lblAnuncios, which the window also sets to the chosen port name.
	 */
	public static void aviso(String mens) {
		PantallaTransfer3.lblAnuncios.setText(mens);
	}

	/**
	 * Appends the message on a new line of the window's log area.
	 */
	public static void anoto(String mens) {
		pant.textArea.append("\n" + mens);
		pant.textArea.repaint();
	}

	/**
	 * Each call replaces com with a new SerialPort for the named port; on failure the error is
	 * printed and com keeps the new, unopened object.
	 */
	public static void seteoCom(String puerto) {
		try {
			com= new SerialPort(puerto); // COM5, COM6, COM7,...
			com.openPort();
			com.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

		}
		catch(Exception e) {
			e.printStackTrace();
			System.out.println("Error en seteo del puerto: " + e.getMessage());
		}; 
	}


}
