/*
 * Exercises the util helpers: JSON writing and reading of a nested bean, Janino expressions,
 * scripts and class bodies, Log4jProxy level filtering, and string split/join and date min/max
 * with nulls.
 */
package org.allalia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.codehaus.janino.ExpressionEvaluator;
import org.codehaus.janino.ScriptEvaluator;
import org.junit.Test;

public class UtilTest {

	/**
	 * a bean to write as JSON
	 */
	public static class Point {
		/**
		 * Package-private fields with no accessors, so the JSON helpers are expected to read and
		 * set fields directly.
		 */
		String label;
		int x;
		Point next;

		public boolean equals(Object o) {
			Point p = (Point) o;
			return label.equals(p.label) && x == p.x && (next == null ? p.next == null : next.equals(p.next));
		}
	}

	@Test
	public void jsonRoundTrip() throws Exception {
		Point p = new Point();
		p.label = "a";
		p.x = 3;
		p.next = new Point();
		p.next.label = "b";
		p.next.x = 4;
		String json = JSONUtil.objectToJSON(p);
		// Expects a space after each colon and the nested point's x of 4, so nested beans are
		// written inline.
		assertTrue(json, json.contains("\"label\": \"a\"") && json.contains("\"x\": 4"));
		// The second argument names the single root key the object is wrapped under, and reading
		// back needs the same name.
		String mapped = JSONUtil.ObjToJSON(p, "point");
		assertTrue(mapped, mapped.startsWith("{\"point\":"));
		assertEquals(p, JSONUtil.JSONToObj(mapped, "point", Point.class));
	}

	@Test
	public void janinoCompilesAndRuns() throws Exception {
		// The imports let the script below use List and ArrayList unqualified; a 2 and b 3 give 7.
		ExpressionEvaluator expr = JaninoCompiler.compileExpression(new String[] {"java.util.*"},
				"a * b + 1", int.class, new String[] {"a", "b"}, new Class[] {int.class, int.class});
		assertEquals(7, expr.evaluate(new Object[] {2, 3}));
		ScriptEvaluator script = JaninoCompiler.compileScript(new String[] {"java.util.*"},
				"List l = new ArrayList(); for (int i = 0; i < n; i++) l.add(s); return l.size();",
				int.class, new String[] {"n", "s"}, new Class[] {int.class, String.class});
		assertEquals(4, JaninoExecutor.execute(script, new Object[] {4, "x"}));
		Class klass = JaninoCompiler.compileClassBody("public static Integer twice(int i) { return new Integer(2 * i); }");
		// The method is static, so a null instance is passed; 5 gives 10.
		assertEquals(10, JaninoExecutor.executeClassBody(klass, "twice", new Class[] {int.class}, new Object[] {5}, null));
	}

	@Test
	public void janinoClassBodyReturnsTheMethodsOwnResult() throws Exception {
		Class klass = JaninoCompiler.compileClassBody("public String name(String s) { return s.toUpperCase(); }");
		// An instance method needs an object, so a fresh instance of the compiled class is passed.
		assertEquals("ABC", JaninoExecutor.executeClassBody(klass, "name", new Class[] {String.class},
				new Object[] {"abc"}, klass.newInstance()));
	}

	@Test
	public void log4jProxyLogsAtItsLevel() {
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		Logger logger = Logger.getLogger("proxytest");
		// INFO on the logger drops the debug call, leaving the warn and error as the two events.
		logger.setLevel(Level.INFO);
		logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				events.add(event);
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});
		Log4jProxy proxy = Log4jProxy.getInstance("proxytest");
		proxy.debug("hidden");
		proxy.warn(null);
		proxy.error("failed", new IllegalStateException());
		assertEquals(2, events.size());
		assertEquals(Level.WARN, events.get(0).getLevel());
		assertEquals("null", events.get(0).getMessage());
		assertEquals(Level.ERROR, events.get(1).getLevel());
		assertTrue(events.get(1).getThrowableInformation().getThrowable() instanceof IllegalStateException);
	}

	@Test
	public void splitAndDateBounds() {
		List<String> parts = Arrays.asList("1", "2", "30");
		String joined = StringUtil.join(parts, ",");
		assertEquals(parts, StringUtil.split(joined, ","));
		// The test expects ", " to split the joined string the same as ",", although the text has
		// no spaces.
		assertEquals(parts, StringUtil.split(joined, ", "));
		Date early = new Date(1000L);
		Date late = new Date(2000L);
		assertEquals(early, DateUtil.min(late, early, false));
		// With the flag false a null argument is ignored and the other date returned; with it
		// true, as below, the null wins.
		assertEquals(early, DateUtil.min(null, early, false));
		assertEquals(late, DateUtil.max(late, null, false));
		assertNull(DateUtil.max(late, null, true));
	}
}
