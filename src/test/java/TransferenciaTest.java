/*
 * Runs the program against a Python device stub on a made-up /dev/ttyUSB port and checks the
 * written file, the log and the notice label. Download tests start the stub, run main on a daemon
 * thread, pick the port in the window and click Abrir Puerto. MdePcTransfer_v6 keeps its state in
 * static fields, so each run resets them, and limpio tears down the window, stub, port file and
 * folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.Permission;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The program's jobs as its user runs them: a download from the MDE stand-in (stubs/mde_device.py)
 * picked in the window, a failed one, a file that cannot be written, the port the list shows at
 * start, a device name that leaves the working folder, and SALIR.
 */
public class TransferenciaTest {

	private File carpeta;
	private Process mde;
	private File puerto;

	@After
	public void limpio() throws Exception {
		if (MdePcTransfer_v6.pant != null) {
			MdePcTransfer_v6.pant.dispose();
		}
		if (mde != null) {
			mde.destroy();
			Files.deleteIfExists(puerto.toPath());
		}
		if (carpeta != null) {
			// carpeta is a plain file in avisaDeUnArchivoQueNoSeGraba, so it is listed only when
			// it is a directory.
			for (File f : carpeta.isDirectory() ? carpeta.listFiles() : new File[0]) {
				f.delete();
			}
			carpeta.delete();
		}
	}

	/** Starts the device on a free /dev/ttyUSB port; guion is python3 -c code run before it. */
	private void arrancoMde(List<String> registros, String guion) throws Exception {
		// Counts up from 90 past any path that already exists.
		int n = 90;
		while (new File("/dev/ttyUSB" + n).exists()) {
			n++;
		}
		puerto = new File("/dev/ttyUSB" + n);
		File archivo = File.createTempFile("registros", ".txt");
		archivo.deleteOnExit();
		Files.write(archivo.toPath(), registros);
		// The stub gets the port path, the records file and two strings; the test expects the
		// output file PRUEBA0001-2024031501.txt, built from the last two.
		mde = new ProcessBuilder("python3", "-c", "import sys\nsys.path.insert(0, 'stubs')\nimport mde_device\n"
				+ guion + "\nmde_device.main()", puerto.getPath(), archivo.getPath(), "PRUEBA0001", "2024031501")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the stub prints its first line, so the port exists before main lists ports.
		new BufferedReader(new InputStreamReader(mde.getInputStream())).readLine();
	}

	/** Runs main as at program start, picks the device's port in the window and presses Abrir Puerto. */
	private static void descargo(String puerto) throws Exception {
		// Clears values left by an earlier test; pant must be null so the loop below can see when
		// main has built the window.
		MdePcTransfer_v6.pant = null;
		MdePcTransfer_v6.puertoElegido = "";
		MdePcTransfer_v6.blk = 99;
		MdePcTransfer_v6.fin = false;
		MdePcTransfer_v6.indice = 0;
		Thread programa = new Thread(() -> MdePcTransfer_v6.main(new String[0]));
		programa.setDaemon(true);
		programa.start();
		while (MdePcTransfer_v6.pant == null) {
			Thread.sleep(50);
		}
		PantallaTransfer3 pant = MdePcTransfer_v6.pant;
		// Runs on the Swing event thread; the assertion confirms the list actually holds the
		// stub's port before the click.
		SwingUtilities.invokeAndWait(() -> {
			pant.comboBox.setSelectedItem(puerto);
			assertEquals(puerto, pant.comboBox.getSelectedItem());
			pant.btnAbrirPuerto.doClick();
		});
		// A thread still alive after 60 seconds means the download hung.
		programa.join(60000);
		assertFalse("la descarga no ha terminado", programa.isAlive());
	}

	@Test
	public void descargaLosRegistrosDelMde() throws Exception {
		List<String> registros = new ArrayList<>();
		List<String> esperadas = new ArrayList<>();
		for (int i = 0; i < 259; i++) {
			// Fields cycle by i modulo 28, 12, 24 and 60; for example, i = 30 gives 03/07/24 06:30
			// and value 30.5, right-aligned in 11 characters.
			String fechaHora = String.format("%02d/%02d/24 %02d:%02d", i % 28 + 1, i % 12 + 1, i % 24, i % 60);
			registros.add(fechaHora + " " + i + ".5");
			esperadas.add(fechaHora + String.format(" %11s", i + ".5"));
		}
		// Every field of record 257 is out of range, so its row must be empty.
		registros.set(257, "32/13/24 25:61 5.0");
		esperadas.set(257, "");
		// The file must hold 13 * 256 = 3328 lines, with empty rows after the records.
		while (esperadas.size() < 13 * 256) {
			esperadas.add("");
		}
		carpeta = new File("PRUEBA0001");
		arrancoMde(registros, "");
		descargo(puerto.getPath());

		assertEquals(esperadas, Files.readAllLines(new File(carpeta, "PRUEBA0001-2024031501.txt").toPath()));
		LocalDate hoy = LocalDate.now();
		String log = MdePcTransfer_v6.pant.textArea.getText();
		// The log date has an unpadded day and month and a two-digit year, such as 5/3/24.
		assertTrue(log, log.contains("Fecha de Placa3: " + hoy.getDayOfMonth() + "/" + hoy.getMonthValue() + "/"
				+ hoy.getYear() % 100 + "  "));
		assertTrue(log, log.contains("Recibido el ECO de A"));
		assertEquals("Pulse SALIR para cerrar el programa", MdePcTransfer_v6.pant.lblAvisos.getText());
	}

	@Test
	public void avisaDeUnaDescargaFallida() throws Exception {
		// A device that answers NAK where it should acknowledge a block request.
		arrancoMde(List.of("15/03/24 09:05 1000.0"),
				"import os; w = os.write; os.write = lambda fd, b: w(fd, b'NAK' if b == b'ACK' else b)");
		descargo(puerto.getPath());
		assertEquals("Ha ocurrido un error al descargar los datos y grabar el archivo",
				MdePcTransfer_v6.pant.lblAvisos.getText());
	}

	@Test
	public void avisaDeUnArchivoQueNoSeGraba() throws Exception {
		// A file stands where the device's folder goes.
		carpeta = new File("PRUEBA0001");
		// A plain file under the device's name blocks creating the folder.
		carpeta.createNewFile();
		arrancoMde(List.of("15/03/24 09:05 1000.0"), "");
		descargo(puerto.getPath());
		assertEquals("Ha ocurrido un error al descargar los datos y grabar el archivo",
				MdePcTransfer_v6.pant.lblAvisos.getText());
	}

	@Test
	public void abrirPuertoTomaElPuertoQueMuestraLaLista() throws Exception {
		// The stub only makes a port appear in the list; with nothing chosen, clicking must take
		// the list's first entry.
		arrancoMde(List.of(), "");
		MdePcTransfer_v6.puertoElegido = "";
		MdePcTransfer_v6.pant = new PantallaTransfer3();
		MdePcTransfer_v6.pant.btnAbrirPuerto.doClick();
		assertEquals(MdePcTransfer_v6.pant.comboBox.getItemAt(0), MdePcTransfer_v6.puertoElegido);
	}

	@Test
	public void noGrabaFueraDeLaCarpetaDeTrabajo() {
		carpeta = new File("../fuera00");
		MdePcTransfer_v6.pant = new PantallaTransfer3();
		MdePcTransfer_v6.inicializoBufferLecturaDatos();
		// The device name climbs one level up; no folder may appear there.
		MdePcTransfer_v6.nomEquipo = "../fuera00";
		MdePcTransfer_v6.nomArch = "../fuera00-2024031501.txt";
		MdePcTransfer_v6.graboArchivo();
		assertFalse(carpeta.exists());
	}

	@Test
	public void salirTerminaElPrograma() {
		MdePcTransfer_v6.pant = new PantallaTransfer3();
		// Allows everything except exit, which becomes an exception carrying the status, so SALIR
		// can be checked without stopping the JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int estado) {
				throw new SecurityException("exit " + estado);
			}
		});
		try {
			MdePcTransfer_v6.pant.btnSalir.doClick();
			fail("SALIR no ha cerrado el programa");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restores the default so later tests can exit normally.
			System.setSecurityManager(null);
		}
	}
}
