/*
 * Tests that FunctionParser evaluates formulas for up to three variables, prints its token and
 * postfix lists, reports unknown tokens and follows the expected precedence and grouping. Output
 * tests swap System.out or System.err for an in-memory stream and then restore it.
 */
package de.lantero.funcpars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FunctionParserTest {

	private static String captureOut(Runnable r) {
		final PrintStream old = System.out;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Auto-flush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			// Restoring in finally keeps later tests printing to the console even if the runnable
			// throws.
			System.setOut(old);
		}
		return buf.toString();
	}

	private static String lines(String... l) {
		// Every dumped line ends with a separator, so one is added after the last element too.
		return String.join(System.lineSeparator(), l) + System.lineSeparator();
	}

	@Test
	public void evaluatesWithXYAndZ() {
		final FunctionParser fp = new FunctionParser("X*y+z");
		assertEquals(10, fp.parse(2, 3, 4), 0);
		// 2*3 = 6 shows that an omitted z counts as zero.
		assertEquals(6, fp.parse(2, 3), 0);
		assertEquals(-3 * Math.sin(1), new FunctionParser("-(x+1)*sin(x-1)").parse(2), 1e-12);
	}

	@Test
	public void dumpRPNPrintsOneLineAField() {
		// The postfix order puts both operands before their operator: 1 2 3 * +.
		assertEquals(lines("#0=1", "#1=2", "#2=3", "#3=*", "#4=+"), captureOut(() -> new FunctionParser("1+2*3").DumpRPN()));
	}

	@Test
	public void dumpTokenPrintsOneLineAToken() {
		// A leading minus is tokenized as the unary "~".
		assertEquals(lines("#0=~", "#1=x", "#2=*", "#3=(", "#4=2", "#5=+", "#6=y", "#7=)"), captureOut(() -> new FunctionParser("-x*(2+y)").DumpToken()));
	}

	@Test
	public void programPrintsEverySampleWithinTolerance() {
		final String out = captureOut(() -> de.lantero.funcpars.Test.main(new String[0]));
		// Splitting with limit -1 keeps trailing pieces, so pieces minus one equals the number of
		// "result=" occurrences.
		assertEquals(14, out.split("result=", -1).length - 1);
		assertFalse(out.contains("not close enough"));
	}

	@Test
	public void unknownTokenSetsErrorAndParseGivesNaN() {
		final PrintStream old = System.err;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		final FunctionParser fp;
		try {
			fp = new FunctionParser("1+2#");
		} finally {
			System.setErr(old);
		}
		assertTrue(buf.toString().contains("error - unknown token!"));
		assertEquals(FunctionParser.ERROR_FORMEVAL, fp._error);
		assertTrue(Double.isNaN(fp.parse()));
	}

	@Test
	public void operatorsBindByPriorityAndGroupLeftButPowerAndUnaryMinus() {
		final String[] formulas = { "1-2+3", "2-3-4", "10-2-3", "8/2/2", "2/4*2", "2*3^2", "2*(3-1)^2", "x^2-2*x+1",
				"2^3^2", "--3", "-3*-4", "-2^2", "2^-2", "1+2-sin(1+3)*3" };
		// With x=3, "2^3^2" gives 2^9=512, so power groups right, and "-2^2" gives 4, so unary
		// minus binds before power.
		final double[] expected = { 2, -5, 5, 2, 1, 18, 8, 4, 512, 3, 12, 4, 0.25, 5.270407485923784 };
		for (int i = 0; i < formulas.length; i++)
			assertEquals(formulas[i], expected[i], new FunctionParser(formulas[i]).parse(3), 1e-12);
	}
}
