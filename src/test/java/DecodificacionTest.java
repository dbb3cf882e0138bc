/*
 * Checks the static helpers that turn a record's int fields into a text row and that build block
 * request strings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Record decoding and block requests, the rules every download rests on.
 */
public class DecodificacionTest {

	@Test
	public void componeLaFilaDelRegistro() {
		// The expected row takes the day from the second field, the month from the first, the year
		// from the last, then the hour and minute from the third and fourth.
		int[] f = {3, 15, 9, 5, 16, 39, 0, 0, 0, 24};
		assertEquals("15/03/24 09:05      1000.0", MdePcTransfer_v6.compongoFila(f));
	}

	@Test
	public void registroFueraDeRangoDaFilaVacia() {
		// Each record puts one field out of range: month 13, day 32, hour 25, minute 60.
		int[][] malos = {
			{13, 15, 9, 5, 16, 39, 0, 0, 0, 24},
			{3, 32, 9, 5, 16, 39, 0, 0, 0, 24},
			{3, 15, 25, 5, 16, 39, 0, 0, 0, 24},
			{3, 15, 9, 60, 16, 39, 0, 0, 0, 24},
		};
		for (int[] f : malos) {
			assertEquals("", MdePcTransfer_v6.compongoFila(f));
		}
	}

	@Test
	public void pideLosBloquesConTresCaracteres() {
		assertEquals("B05", MdePcTransfer_v6.compongoBlk(5));
		assertEquals("B12", MdePcTransfer_v6.compongoBlk(12));
	}
}
