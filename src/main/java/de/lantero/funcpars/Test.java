/*
 * Constructing the class runs a fixed set of formulas through FunctionParser and prints each
 * formula and its result. It dumps the RPN list when a result differs from the expected value by
 * more than 0.000001 or when an exception is thrown.
 */
package de.lantero.funcpars;

public class Test {

	public Test() {
		doTest("1+2", 3);
		doTest("1+2-sin(1+3)*3", 5.270407485923784);
		doTest("1+2*3", 7);
		doTest("2*3+1", 7);
		doTest("2*(3+1)", 8);
		doTest("1+-2", -1);
		doTest("-1+4", 3);
		doTest("-sin(4)", 0.7568024953079282);
		doTest("-3+3",0);
		doTest("-3*-4", 12);
		
		doTest("x+y", 1, 2, 0, 3);
		doTest("x+y", 3, 2, 0, 5);
		doTest("x+y+z", 1,2,1,4);
		
		doTest("1+2.0", 3);
	}
	
	protected void doTest(String s, double x, double y, double z, double expResult) {
		double result;

		FunctionParser fp = null;
		try {
			System.out.println("formula=" + s);
			fp = new FunctionParser(s);
			result = fp.parse(x, y, z);
			System.out.println("result=" + result);
			if (Math.abs(expResult - result) > 0.000001) {
				System.out.println("result is not close enough to expected result (" + expResult + "), dumping RPN");
				fp.DumpRPN();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("dumping RPN:");
			if (fp != null)
				fp.DumpRPN();
		}
		System.out.println();
	}

	protected void doTest(String s, double expResult) {
		doTest(s, 0, 0, 0, expResult);
	}
	
	public static void main(String[] args) {
		new Test();
	}
}
