/*
 * Runs what JaninoCompiler produced: evaluates a compiled script with positional arguments, or
 * invokes a named public method of a compiled class by reflection.
 */
package org.allalia.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.codehaus.janino.ScriptEvaluator;

public class JaninoExecutor {
		
		// executes script
		public static Object execute(ScriptEvaluator exprEvaluator, Object[] parameterValues) throws InvocationTargetException {
			return exprEvaluator.evaluate(parameterValues);
		}
		// executes class body
		public static Object executeClassBody(Class classDef, String methodName, Class[] parameterTypes, Object[] parameterValues, Object targetObject)
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {	  
			// getMethod finds only public methods whose parameter types match exactly; a missing
			// one throws NoSuchMethodException.
			Method m = classDef.getMethod(methodName,parameterTypes);
			// Pass null as target for static methods.
			return m.invoke(targetObject, parameterValues);
		}	
	
}
