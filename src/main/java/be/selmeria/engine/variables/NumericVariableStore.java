/*
 * Holds one double per letter a to z, starting from the defaults table, where only e is non-zero
 * (Math.E). setValue and refresh report whether a letter changed, or which letters did, using
 * plain double comparison.
 */
package be.selmeria.engine.variables;

import java.util.HashSet;
import java.util.Set;

public class NumericVariableStore extends VariableStore {

    /**
     * Shared by every instance; refresh clones it, so writes made by setValue never reach this
     * table.
     */
    public static final double defaults[] = new double[]{0, 0, 0, 0, Math.E, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Filled by refresh while the superclass constructor runs; an initializer on this field would
     * run after super() and discard that array.
     */
    private double[] values;

    public double getValue(char index) {
        if ('a' <= index && index <= 'z')
            return values[index - 'a'];
        else throw new IndexOutOfBoundsException("Invalid variable name: " + index);
    }

    public Set<Character> refresh(Set<Character> excluded) {
        // The first call comes from the VariableStore constructor. It only fills in the defaults
        // and returns null. Later calls restore the defaults and return the letters whose value
        // actually changed.
        if (values == null) {
            values = defaults.clone();
            return null;
        } else {
            Set<Character> resets = new HashSet<>();
            for (int c = 0; c < 26; c++) {
                char variable = (char) (c + 'a');
                if ((excluded == null || !excluded.contains(variable)) && values[c] != defaults[c]) {
                    values[c] = defaults[c];
                    resets.add(variable);
                }
            }
            return resets;
        }
    }

    public boolean setValue(char index, double value) {
        if ('a' <= index && index <= 'z') {
            // Compares with !=, so setting NaN always reports a change, while writing -0.0 over
            // 0.0 reports none.
            if (values[index - 'a'] != value) {
                values[index - 'a'] = value;
                return true;
            } else return false;
        } else throw new IndexOutOfBoundsException("Invalid variable name: " + index + ", " + value);
    }
}
