/*
 * Checks engine rules below the UI: expression evaluation, equation solving, function definitions,
 * tile storage and ring statistics. Each part is built directly with its constructor, and the
 * Robolectric runner supplies the Android Bitmap that the tile test allocates.
 */
package be.selmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.selmeria.cache.ArrayGrid;
import be.selmeria.calc.error.CircularReferenceException;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.model.Equation;
import be.selmeria.stats.DoubleRingStats;
import be.selmeria.stats.FloatRingStats;
import be.selmeria.stats.IntRingStats;
import be.selmeria.tiles.BlockFactory;
import be.selmeria.tiles.TileBlock;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    /**
     * Builds a fresh evaluator for each text and returns its value.
     */
    private static double value(String text) throws Exception {
        return new ExpressionEvaluator(text).evaluate();
    }

    @Test
    public void functionsFollowTheirDefinitions() throws Exception {
        assertEquals(-3, value("floor(-2.5)"), 0);
        // For negative numbers, floor rounds down to -3 while trunc drops the fraction and gives
        // -2.
        assertEquals(-2, value("trunc(-2.5)"), 0);
        // The derivative of csch is -cosh/sinh², checked at 1 to six decimals.
        assertEquals(-Math.cosh(1) / Math.pow(Math.sinh(1), 2), value("csch'(1)"), 1e-6);
        assertEquals(1, value("ln(e)"), 1e-12);
        // The second argument is the base, since 2 cubed is 8.
        assertEquals(3, value("log(8,2)"), 1e-12);
        // Division by zero yields positive infinity instead of an error.
        assertEquals(Double.POSITIVE_INFINITY, value("1/0"), 0);
        assertEquals(5, value("-(-5)"), 0);
        // "log" still being typed is the product of l, o and g.
        assertEquals(0, value("2log"), 0);
    }

    @Test
    public void malformedInputIsRefused() {
        // A doubled operator and a doubled decimal point must both throw, and any exception
        // counts.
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
        // Rounding each root lets the solver's approximations be compared as exact integers.
        assertEquals(Arrays.asList(1L, 2L, 3L), rounded(new Equation("(x-1)(x-2)(x-3)=0")));
        assertEquals(Collections.singletonList(1000000L), rounded(new Equation("x-1000000=0")));
        // A root at 1e20 lies outside what the solver finds, while a root at a million is found.
        assertTrue(new Equation("x-1e20=0").getResults().isEmpty());
        // x^2=-1 has no real root, so nothing is listed.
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
        // q may refer to r before r exists, and defining it succeeds.
        assertTrue(VariableManager.define('q', "r(x)+1", 'x'));
        try {
            // Defining r would close the loop from q to r and back to q, so the definition throws.
            VariableManager.define('r', "q(x)*2", 'x');
            fail();
        } catch (CircularReferenceException expected) {
        }
        // The failed definition is not kept.
        assertFalse(VariableManager.isDefined('r'));
    }

    @Test
    public void implicitTilesKeepTheirIndexAndCompressedPixelsAndFarAlongOneAxisStartAFreshGrid() {
        BlockFactory blocks = new BlockFactory();
        ArrayGrid grid = new ArrayGrid();
        TileBlock first = blocks.createBlock(0, 0), second = blocks.createBlock(0, 0);
        grid.put(0, 0, first);
        first.allocate(0, 0, 4, 4, Bitmap.Config.ARGB_8888);
        first.setState(TileBlock.State.CALCULATED);
        // A second block put into the same cell replaces the first, leaving only the second in the
        // grid.
        grid.put(0, 0, second);
        assertEquals(Collections.singleton(second), grid.getItems());

        // Compressing a calculated block, decompressing it and compressing it again must leave no
        // bitmap held.
        first.compress();
        first.decompress();
        first.compress();
        assertNull(first.getBitmap());

        // A position far along x makes the grid start afresh, which shows as a backing array of
        // length 4.
        grid.put(100000, 0, first);
        assertEquals(4, grid.grid.length);
    }

    @Test
    public void recentSamplesKeepTheirFirstValue() {
        IntRingStats ints = new IntRingStats(8);
        FloatRingStats floats = new FloatRingStats(4);
        DoubleRingStats doubles = new DoubleRingStats(3);
        for (int value : new int[]{5, 3}) {
            ints.add(value);
            floats.add(value);
            doubles.add(value);
        }
        // After adding 5 and then 3, the minimum is 3 and the maximum is still 5, so the first
        // sample is kept.
        assertEquals(3, ints.min);
        assertEquals(5, ints.max);
        assertEquals(5, floats.max, 0);
        assertEquals(5, doubles.max, 0);
        // Across the two samples 5 and 3, the average change is expected to be -1.
        assertEquals(-1, doubles.averageChange(), 0);
    }
}
