package be.selmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.selmeria.calc.error.CircularReferenceException;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.model.Equation;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    private static double value(String text) throws Exception {
        return new ExpressionEvaluator(text).evaluate();
    }

    @Test
    public void functionsFollowTheirDefinitions() throws Exception {
        assertEquals(-3, value("floor(-2.5)"), 0);
        assertEquals(-2, value("trunc(-2.5)"), 0);
        assertEquals(-Math.cosh(1) / Math.pow(Math.sinh(1), 2), value("csch'(1)"), 1e-6);
        assertEquals(1, value("ln(e)"), 1e-12);
        assertEquals(3, value("log(8,2)"), 1e-12);
        assertEquals(Double.POSITIVE_INFINITY, value("1/0"), 0);
        assertEquals(5, value("-(-5)"), 0);
        // "log" still being typed is the product of l, o and g.
        assertEquals(0, value("2log"), 0);
    }

    @Test
    public void malformedInputIsRefused() {
        for (String text : new String[]{"2+*", "2..3"}) {
            try {
                value(text);
                fail(text);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void solverFindsRootsWithinItsRangeOnly() throws Exception {
        assertEquals(Arrays.asList(1L, 2L, 3L), rounded(new Equation("(x-1)(x-2)(x-3)=0")));
        assertEquals(Collections.singletonList(1000000L), rounded(new Equation("x-1000000=0")));
        assertTrue(new Equation("x-1e20=0").getResults().isEmpty());
        assertTrue(new Equation("x^2=-1").getResults().isEmpty());
    }

    private static java.util.List<Long> rounded(Equation equation) {
        java.util.List<Long> roots = new java.util.ArrayList<>();
        for (double root : equation.getResults())
            roots.add(Math.round(root));
        return roots;
    }

    @Test
    public void circularDefinitionsAreRefused() throws Exception {
        assertTrue(VariableManager.define('q', "r(x)+1", 'x'));
        try {
            VariableManager.define('r', "q(x)*2", 'x');
            fail();
        } catch (CircularReferenceException expected) {
        }
        assertFalse(VariableManager.isDefined('r'));
    }
}
