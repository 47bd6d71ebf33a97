package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.talnolio.jdi.util.RebelStepManager;

import java.lang.reflect.Proxy;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The step the library takes instead of stopping, by the line, class and method it stopped at
 * (J10); an empty kind means the host's step stops there. Depths: 1 into, 3 out.
 */
class StepFilterTest {

	@ParameterizedTest
	@CsvSource({
		"p.Foo, run, 65531, 1, STEP_INTO",
		"p.Foo, run, 65532, 1, STEP_OVER",
		"p.Foo, run, 65533, 1, STEP_OUT",
		"p.Foo, run, 65534, 1, STEP_INTO_SAME",
		"p.Foo, run, 65535, 1, STEP_OUT2",
		"p.Foo$$M$_jr_1, work, 50002, 1, STEP_INTO",
		"p.Foo, <clinit>, 50003, 1, STEP_INTO",
		"p.Foo, run, 50001, 1,",
		"com.talnolio.javarebel.stub.StandInIntegration, getMarkerClass, 12, 1, STEP_OUT2",
		"com.talnolio.javarebel.stub.StandInIntegration, getMarkerClass, 12, 3, STEP_OUT",
		"p.Foo, _jr$ig$run, 12, 1, STEP_OUT2",
	})
	void stepKindForTheStoppingPlace(String className, String methodName, int line, int depth, String kind) throws Exception {
		ReferenceType type = fake(ReferenceType.class, className);
		Method method = fake(Method.class, methodName, type);
		Location location = fake(Location.class, line, method);
		java.lang.reflect.Method rule = RebelStepManager.class.getDeclaredMethod("getStepKindForLocation", Location.class, int.class);
		rule.setAccessible(true);
		Object chosen = rule.invoke(new RebelStepManager(null), location, depth);
		assertEquals(kind, chosen == null ? null : chosen.toString());
	}

	/** A mirror answering name() or lineNumber() with the first value, and any other query with the second. */
	private static <T> T fake(Class<T> type, Object first, Object... rest) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
			(proxy, m, args) -> m.getName().equals("name") || m.getName().equals("lineNumber") ? first : rest[0]));
	}
}
