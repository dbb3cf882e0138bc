import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Saving the downloaded records, as the program does at the end of a transfer.
 */
public class TransferenciaTest {

	private File carpeta;

	@After
	public void limpio() {
		if (MdePcTransfer_v6.pant != null) {
			MdePcTransfer_v6.pant.dispose();
		}
		if (carpeta != null && carpeta.exists()) {
			for (File f : carpeta.listFiles()) {
				f.delete();
			}
			carpeta.delete();
		}
	}

	private static void descargado(String equipo, String sufijo) {
		MdePcTransfer_v6.pant = new PantallaTransfer3();
		MdePcTransfer_v6.inicializoBufferLecturaDatos();
		MdePcTransfer_v6.bufferOut[0] = "15/03/24 09:05      1000.0";
		MdePcTransfer_v6.nomEquipo = equipo;
		MdePcTransfer_v6.nomArch = equipo + "-" + sufijo + ".txt";
	}

	@Test
	public void grabaElArchivoEnLaCarpetaDelEquipo() throws Exception {
		carpeta = new File("PRUEBA0001");
		descargado("PRUEBA0001", "2024031501");
		MdePcTransfer_v6.graboArchivo();
		List<String> lineas = Files.readAllLines(new File(carpeta, "PRUEBA0001-2024031501.txt").toPath());
		assertEquals(13 * 256, lineas.size());
		assertEquals("15/03/24 09:05      1000.0", lineas.get(0));
		assertEquals("", lineas.get(1));
	}

	@Test
	public void noGrabaFueraDeLaCarpetaDeTrabajo() {
		carpeta = new File("../fuera00");
		descargado("../fuera00", "2024031501");
		MdePcTransfer_v6.graboArchivo();
		assertFalse(carpeta.exists());
	}
}
