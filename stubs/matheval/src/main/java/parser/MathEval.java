/*
 * Stand-in for softwaremonkey's MathEval (not served by any registry). It hands the work on to
 * exp4j and offers only what the simulation calls: variables and evaluate.
 */
package parser;

import java.util.HashMap;
import java.util.Map;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public class MathEval {
	private final Map<String, Double> variables = new HashMap<>();
	/** Parsed formulas by their text, so a run parses each formula once. */
	private final Map<String, Expression> parsed = new HashMap<>();

	public MathEval setVariable(String name, double value) {
		variables.put(name, value);
		return this;
	}

	/**
	 * Evaluates the formula with the current variables.
	 * @throws ArithmeticException for bad syntax, unknown names or a division by zero
	 */
	public double evaluate(String expression) throws ArithmeticException {
		try {
			Expression e = parsed.get(expression);
			if (e == null) {
				e = new ExpressionBuilder(expression).variables(variables.keySet()).build();
				parsed.put(expression, e);
			}
			for (String name : e.getVariableNames()) {
				Double value = variables.get(name);
				if (value == null) throw new ArithmeticException("Unbekannte Variable \"" + name + "\" in \"" + expression + "\"");
				e.setVariable(name, value);
			}
			return e.evaluate();
		} catch (ArithmeticException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			throw new ArithmeticException("Fehler in \"" + expression + "\": " + ex.getMessage());
		}
	}
}
