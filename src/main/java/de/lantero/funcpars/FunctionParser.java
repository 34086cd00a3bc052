/*
 * Compiles an arithmetic formula in the variables x, y and z into reverse Polish notation once,
 * then evaluates it for any values. The constructor first runs tokenize(), which calls
 * getNextMorphem() to strip one token at a time off _expression and turns a sign minus into "~".
 * It then runs convertToRPN(), which reorders the tokens into _RPNExpression using each operator's
 * index in _functions as its priority. parse() runs that list on a value stack. An unknown token
 * sets _error, and parse() then returns NaN.
 */
package de.lantero.funcpars;

import java.util.Stack;
import java.util.Vector;

public class FunctionParser {

	public static final int ERROR_FORMEVAL = 1;
	
	/**
	 * tokenize() consumes _expression as it reads it, so the formula text is processed here and
	 * each parse call only evaluates the prepared list.
	 */
	public FunctionParser(String function) {
		_expression = function;
		tokenize();
		convertToRPN();
	}
	
	/**
	 * Variables not passed to an overload are evaluated as 0.
	 */
	public double parse() {
		return parse(0,0,0);
	}
	
	public double parse(double x) {
		return parse(x, 0, 0);
	}
	
	public double parse(double x, double y) {
		return parse(x, y, 0);
	}
	
	/**
	 * Numbers and variables are pushed; each operator pops its own operands and pushes its result.
	 * For "2*3+1" the list is 2 3 * 1 +, so the stack goes 2, then 2 3, then 6, then 6 1, then 7.
	 * Variable names match case-insensitively.
	 */
	public double parse(double x, double y, double z) {
		if (ERROR_FORMEVAL == _error)
			return Double.NaN; //the formula didn't tokenize
		Stack<Double> stack = new Stack<Double>();
		for (int i = 0; i < _RPNExpression.size(); i++) {
			final RPNField rf = _RPNExpression.elementAt(i);
			if (RPNField.TOK_NUMBER == rf._type)
				stack.push(new Double(rf._doubleValue));
			else if (RPNField.TOK_PARAMETER == rf._type) {
				if (rf._strValue.equalsIgnoreCase("X")) {
					stack.push(new Double(x));
				} else if (rf._strValue.equalsIgnoreCase("Y")) {
					stack.push(new Double(y));
				} else if (rf._strValue.equalsIgnoreCase("Z")) {
					stack.push(new Double(z));
				}
			}
			else if (RPNField.TOK_OPERATOR == rf._type) {
				double value = rf._func.calculate(stack);
				stack.push(new Double(value));
			}
		}
		return stack.pop().doubleValue(); //only one value should be on the stack now
	}

	protected RPNField getNextMorphem() {
		int pos = 0;
		final String chars = "+-*/^";
		RPNField rf = new RPNField();
		final char c = _expression.charAt(pos);
		if (Character.isDigit(c)) {
			do {
				pos++;
			} while ((pos < _expression.length()) && (Character.isDigit(_expression.charAt(pos)) || ('.' == _expression.charAt(pos))));
			rf._strValue = _expression.substring(0, pos);
			rf._type = RPNField.TOK_NUMBER;
			rf._doubleValue = Double.parseDouble(rf._strValue);
			pos--;
		} else if (Character.isLetter(c)) {
			do {
				pos++;
			} while ((pos < _expression.length()) && Character.isLetter(_expression.charAt(pos)));
			String s = _expression.substring(0, pos);
			rf._strValue = s;
			if (s.equalsIgnoreCase("X") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("Z")) {
				rf._type = RPNField.TOK_PARAMETER;
			}
			else if (null != determineFunctionForToken(s))
				rf._type = RPNField.TOK_OPERATOR;			
			pos--;
		} else if ('(' == c) {
			rf._strValue = "(";
			rf._type = RPNField.TOK_OPEN_BRACKET;
		} else if (')' == c) {
			rf._strValue = ")";
			rf._type = RPNField.TOK_CLOSE_BRACKET;
		}	else if (-1 != chars.indexOf(c)) {
			rf._strValue = String.valueOf(c);
			rf._type = RPNField.TOK_OPERATOR;
		}
		else
			System.err.println("error - unknown token!");
		
		if (rf._type == RPNField.TOK_OPERATOR)
			rf._func = determineFunctionForToken(rf._strValue);
		
		_expression = _expression.substring(pos+1);
		return rf;
	}
	
	/**
	 * Case-insensitive linear search, so "SIN" finds sin; returns null for a null or unknown name.
	 */
	protected Function determineFunctionForToken(String token) {
		if (null == token)
			return null;
		
		for (int i = 0; i < _functions.length; i++)
			if (token.equalsIgnoreCase(_functions[i].getName()))
				return _functions[i];
		
		return null;
	}
	
	/**
	 * operandExpected is true at the start and after "(" or an operator, which are the places
	 * where a "-" can only be a sign. In "-3*-4" both minuses become "~", while in "1+2" the "+"
	 * stays binary.
	 */
	protected void tokenize() {
		boolean operandExpected = true;
		RPNField rf = null;

		do {
			rf = getNextMorphem();
			if (null == rf) {
				_error = ERROR_FORMEVAL;
				System.err.println("error: tokenize");
				return;
			}
			
			if (RPNField.TOK_NUMBER == rf._type) {
				_tokenExpression.addElement(rf);
				operandExpected = false;
			} else if (RPNField.TOK_PARAMETER == rf._type) {
				_tokenExpression.addElement(rf);
				operandExpected = false;
			} else if (RPNField.TOK_OPEN_BRACKET == rf._type) {
				_tokenExpression.addElement(rf);
				operandExpected = true;
			} else if (RPNField.TOK_CLOSE_BRACKET == rf._type) {
				_tokenExpression.addElement(rf);
				operandExpected = false;			
			} else if (RPNField.TOK_OPERATOR == rf._type) {			
				if ((operandExpected) && (rf._strValue.equals("-"))) {
					rf._strValue = "~"; // unary minus
					rf._func = determineFunctionForToken("~");
				}
	
				_tokenExpression.addElement(rf);
				operandExpected = true;
			} else if (RPNField.TOK_UNUSED == rf._type) {
				_error = ERROR_FORMEVAL;
				System.err.println("error: tokenize");
				return;
			}
		} while (_expression.length() > 0);
	}
	
	/**
	 * It's a very very naive no-brainer toRPN algorithm
	 */
	protected void convertToRPN() {
		// A lower _functions index means higher priority; the same operator pops the earlier
		// one first, so "2-3-4" is (2-3)-4, but "^" and "~" group to the right.
		final int count = _tokenExpression.size();		
		// Operands go straight to the output, while operators and "(" wait on tokenStack. In
		// "1+2*3", "*" arrives with "+" (index 6) on top; 6 <= 4 fails, so "*" is pushed, and the
		// final drain gives 1 2 3 * +.
		for (int aktPos = 0; aktPos < count; aktPos++) {
			final RPNField token = _tokenExpression.elementAt(aktPos);
			RPNField top = null;
			
			if (!tokenStack.empty())
				top = tokenStack.peek();

			switch (token._type) {
				case RPNField.TOK_NUMBER:
					_RPNExpression.addElement(token);
					break;
				case RPNField.TOK_PARAMETER:
					_RPNExpression.addElement(token);
					break;
				case RPNField.TOK_OPERATOR:
					if (tokenStack.empty())
						tokenStack.push(token);
					else if ((RPNField.TOK_OPEN_BRACKET != top._type) && (getFuncNum(top._func) <= getFuncNum(token._func))) {
						//pop all operators on the stack with a higher priority than this one, and the same one but "^" and "~"
						while ((!tokenStack.empty()) && (RPNField.TOK_OPEN_BRACKET != top._type) && ((getFuncNum(top._func) < getFuncNum(token._func)) || ((top._func == token._func) && (-1 == "^~".indexOf(token._strValue))))) {
							_RPNExpression.addElement(tokenStack.pop());
							// In "2*3+1", "+" pops "*" and empties the stack; without this break,
							// peek() would throw EmptyStackException.
							if (tokenStack.empty())
								break;
							top = tokenStack.peek();
						}
						tokenStack.push(token);
					}
					else
						tokenStack.push(token);
					break;
				case RPNField.TOK_OPEN_BRACKET:
					tokenStack.push(token);
					break;
				// A function such as sin stays below the "(" on the stack, so it survives the
				// bracket and leaves later. "-sin(4)" becomes 4 sin ~.
				case RPNField.TOK_CLOSE_BRACKET:
					while (tokenStack.peek()._type != RPNField.TOK_OPEN_BRACKET)
						_RPNExpression.addElement(tokenStack.pop());
					tokenStack.pop(); //the opening bracket
					break;
				case RPNField.TOK_UNUSED:
					;
			}
		}
		
		//stack the rest:
		while (!tokenStack.empty())
			_RPNExpression.addElement(tokenStack.pop());
	}

	/**
	 * Prints entries as "#index=text"; DumpToken uses the same format for the unreordered tokens.
	 */
	public void DumpRPN() {
		for (int i = 0; i < _RPNExpression.size(); i++) {
			final RPNField rf = _RPNExpression.elementAt(i);
			System.out.println("#" + i + "=" +rf._strValue);
		}
	}

	public void DumpToken() {
		for (int i = 0; i < _tokenExpression.size(); i++) {
			final RPNField rf = _tokenExpression.elementAt(i);
			System.out.println("#" + i + "=" +rf._strValue);
		}
	}

	/**
	 * Compares by identity and returns -1 for null or a function not in the array.
	 */
	protected int getFuncNum(Function func) {
		if (null == func)
			return -1;
		
		for (int i = 0; i < _functions.length; i++) {
			if (_functions[i] == func)
				return i;
		}
		return -1;
	}

	/**
	 * calculate pops the operands it needs and returns the result, which parse() pushes; getName
	 * is the text that selects the entry in a formula.
	 */
	protected static abstract class Function {
		public abstract double calculate(Stack<Double> stack);
		public abstract String getName();
	}
	
	/**
	 * Array order is operator priority, index 0 binding tightest.
	 */
	protected Function[] _functions = {
			//Priority from highest to lowest (the index is used as priority in convertToRPN())
			//no brackets here, they're always evaluated
			
			//sin()
			new Function() {
				public String getName() { return "sin"; }
				public double calculate(Stack<Double> stack) {
						final double arg = ((Double) stack.pop()).doubleValue();
						return Math.sin(arg);
					}
				},
			
			// unary minus
			new Function() {
				public String getName() { return "~"; }
				public double calculate(Stack<Double> stack) {
					final double arg = ((Double) stack.pop()).doubleValue();
					return -arg;
				}
			},

			//^ (power)
			new Function() {
				public String getName() { return "^"; }
				public double calculate(Stack<Double> stack) {
					// The right operand was pushed last, so it is popped first; swapping would
					// change "-", "/" and "^", e.g. 2 3 - must give -1.
					final double right = ((Double) stack.pop()).doubleValue();
					final double left = ((Double) stack.pop()).doubleValue();
					return Math.pow(left, right);
				}
			},

			new Function() {
				public String getName() { return "/"; }
				public double calculate(Stack<Double> stack) {
					final double right = ((Double) stack.pop()).doubleValue();
					final double left = ((Double) stack.pop()).doubleValue();
					return left / right;
				}
			},

			new Function() {
				public String getName() { return "*"; }
				public double calculate(Stack<Double> stack) {
					final double right = ((Double) stack.pop()).doubleValue();
					final double left = ((Double) stack.pop()).doubleValue();
					return right * left;
				}
			},
			
			new Function() {
				public String getName() { return "-"; }
				public double calculate(Stack<Double> stack) {
					final double right = ((Double) stack.pop()).doubleValue();
					final double left = ((Double) stack.pop()).doubleValue();
					return left - right;
				}
			},
			
			new Function() {
				public String getName() { return "+"; }
				public double calculate(Stack<Double> stack) {
					final double right = ((Double) stack.pop()).doubleValue();
					final double left = ((Double) stack.pop()).doubleValue();
					return right + left;
				}
			}
	};
	
	/**
	 * _doubleValue is set only for numbers and _func only for operators.
	 */
	protected class RPNField {
		public static final int TOK_UNUSED = 0;
		public static final int TOK_NUMBER = 1;
		public static final int TOK_OPERATOR = 2;
		public static final int TOK_OPEN_BRACKET = 3;
		public static final int TOK_CLOSE_BRACKET = 4;
		public static final int TOK_PARAMETER = 5;
		
		public int _type = TOK_UNUSED;
		public Function _func = null;
		public String _strValue = null;
		public double _doubleValue;
	}
	
	protected String _expression = null;
	/**
	 * Filled once by convertToRPN() and read again by every parse() call.
	 */
	protected Vector<RPNField> _RPNExpression = new Vector<RPNField>();
	protected Vector<RPNField> _tokenExpression = new Vector<RPNField>();
	/**
	 * Holds operators while convertToRPN() runs; its final loop empties it.
	 */
	protected Stack<RPNField> tokenStack = new Stack<RPNField>();
	/**
	 * Set to ERROR_FORMEVAL on a tokenizing error; parse() then returns NaN.
	 */
	protected int _error = 0;
}
