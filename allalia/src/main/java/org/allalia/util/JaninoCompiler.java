/*
 * Compiles Java source text with Janino into reusable evaluators or classes, which JaninoExecutor
 * then runs; compilation errors surface as the declared Janino exceptions.
 */
package org.allalia.util;

import org.codehaus.janino.ClassBodyEvaluator;
import org.codehaus.janino.CompileException;
import org.codehaus.janino.ExpressionEvaluator;
import org.codehaus.janino.Parser;
import org.codehaus.janino.Scanner;
import org.codehaus.janino.ScriptEvaluator;

public class JaninoCompiler {

	// exposed method to compile expression
	public static ExpressionEvaluator compileExpression(String[] optionalDefaultImports, String expression, Class expressionType,
			String[] parameterNames, Class[] parameterTypes) throws CompileException, Parser.ParseException, Scanner.ScanException {
		// Every setting is applied before cook, which compiles the expression using the settings
		// in place at that call.
		ExpressionEvaluator exprEvaluator = new ExpressionEvaluator();
		exprEvaluator.setThrownExceptions(new Class[] { CompileException.class });
		exprEvaluator.setExpressionType(expressionType);
		
		// Names and types pair by index, and the same order must be used for the values passed at
		// evaluation.
		exprEvaluator.setParameters(parameterNames, parameterTypes);
		exprEvaluator.setDefaultImports(optionalDefaultImports);
		exprEvaluator.cook(expression);
		return exprEvaluator;
	}

	public static ScriptEvaluator compileScript(String[] importStatements, String expression, Class returnType,
			String[] parameterNames, Class[] parameterTypes) throws CompileException, Parser.ParseException, Scanner.ScanException {
		ScriptEvaluator se = new ScriptEvaluator();
        se.setThrownExceptions(new Class[] { CompileException.class });
        se.setDefaultImports(importStatements);
        se.setReturnType(returnType);
        se.setParameters(parameterNames, parameterTypes);
        // The text is a script body rather than a single expression, so its return statements must
        // yield returnType.
        se.cook(expression);
        return se;
	}

	// Exposed method to compile class body
	public static Class compileClassBody(String classBody) throws CompileException, Parser.ParseException, Scanner.ScanException {
		// Compile class body
		return new ClassBodyEvaluator(classBody).getClazz();
	}

}
