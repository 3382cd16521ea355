/*
 * Restores number variables and function definitions from three files in the app's private files
 * directory and writes them back. loadVariables reads the vars file first and then nums, so for
 * the same letter the nums value wins; vars is deleted after reading and saveVariables never
 * writes it. saveVariables writes nums and funcs in the layout loadVariables parses, with the
 * order of lines fixing the letters, and a static flag makes a successful load happen only once
 * per process.
 */
package be.selmeria;

import android.content.Context;

import be.selmeria.engine.variables.Definition;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.model.SymbolReserver;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

// Persistence of user variables and custom functions: reads vars/nums/funcs from internal storage
// on restore, and writes them back.
final class VariableStore {

    /**
     * Set only after a load that reached the end; a no-files return or an exception leaves it
     * false so a later call tries again.
     */
    private static boolean loaded = false;
    // The zero imaginary part written with each saved number.
    private static final long zeroBits = Double.doubleToLongBits(0d);

    /**
     * Discards loadVariables' result; a caller that needs to know whether anything was read must
     * call loadVariables directly.
     */
    static void restore(Context context) {
        loadVariables(context);
    }

    static boolean loadVariables(Context context) {
        if (loaded) {
            return false;
        }

        File varsFile;
        File numsFile;
        File funcsFile;
        BufferedReader brVars;
        BufferedReader brNums;
        BufferedReader brFuncs;

        try {
            varsFile = new File(context.getFilesDir(), "vars");
            numsFile = new File(context.getFilesDir(), "nums");
            funcsFile = new File(context.getFilesDir(), "funcs");

            boolean varExist = varsFile.exists();
            boolean numExist = numsFile.exists();
            boolean funcsExist = funcsFile.exists();

            // If there aren't any files, leave this function
            if (!varExist && !numExist && !funcsExist) {
                // Returns without setting loaded, so a later call checks for the files again.
                return false;
            }

            int varCount = 0;
            // Load up to 26 numbers from vars
            if (varExist) {
                String strLine;
                brVars = new BufferedReader(new InputStreamReader(new FileInputStream( varsFile )));

                strLine = brVars.readLine();
                while ((strLine != null) && varCount < 26)   {
                    try {
                        // continue still runs the finally block, which reads the next line, so
                        // blank lines are skipped without using up a letter.
                        if (strLine.isEmpty()) {
                            continue;
                        }

                        // Each line is the raw IEEE 754 bit pattern of a double as a decimal long;
                        // for example 4607182418800017408 restores 1.0.
                        double value = Double.longBitsToDouble(Long.parseLong(strLine));

                        VariableManager.setValue((char) ('a' + varCount), value);
                        // Only lines that were read successfully advance to the next letter
                        varCount++;
                    } catch (Exception e) {
                        Crashlytics.log("Current vars line: " + strLine);
                        Crashlytics.logException(e);
                    } finally {
                        strLine = brVars.readLine();
                    }
                }

                brVars.close();

                // Deleted once read, so its values come in only on this one load; saves go to nums
                // instead.
                varsFile.delete();
            }

            // Load up to 26 numbers from nums
            if (numExist) {
                String strLine;
                brNums = new BufferedReader(new InputStreamReader(new FileInputStream( numsFile )));

                strLine = brNums.readLine();
                varCount = 0;

                while ((strLine != null) && varCount < 26)   {
                    try {
                        if (strLine.isEmpty()) {
                            continue;
                        }

                        // A line without '|' gives -1 here, so substring(0, -1) throws and the
                        // line is logged and skipped without advancing the letter.
                        int index = strLine.indexOf('|');

                        double real = Double.longBitsToDouble(Long.parseLong(strLine.substring(0, index)));
                        // The imaginary part is parsed but not used
                        double imaginary = Double.longBitsToDouble(Long.parseLong(strLine.substring(index + 1)));

                        char variableLabel = (char) ('a' + varCount);

                        VariableManager.setValue(variableLabel, real);
                        varCount++;
                    } catch (Exception e) {
                        Crashlytics.log("Current nums line: " +  strLine);
                        Crashlytics.logException(e);
                    } finally {
                        strLine = brNums.readLine();
                    }
                }

                brNums.close();
            }

            if (funcsExist) {
                String strLine;

                brFuncs = new BufferedReader(new InputStreamReader(new FileInputStream(funcsFile)));
                strLine = brFuncs.readLine();

                varCount = 0;

                // Only 23 letters, a to w, are read, matching the 23 lines saveVariables writes.
                while ((strLine != null) && varCount < 23)   {
                    try {
                        if (strLine.isEmpty()) {
                            continue;
                        }

                        // A one-character line such as the "?" written for a reserved or undefined
                        // letter defines nothing but still advances the count, keeping later lines
                        // on their letters.
                        if (strLine.length() >= 2) {
                            char argument = strLine.charAt(0);

                            String func = strLine.substring(1);

                            VariableManager.define((char) ('a' + varCount), func, argument);
                        }
                        // Reached only if define did not throw; after a throw the next line takes
                        // this same letter.
                        varCount++;
                    } catch (Exception e) {
                        Crashlytics.log("Current funcs line: " + strLine);
                        Crashlytics.logException(e);
                    } finally {
                        strLine = brFuncs.readLine();
                    }
                }

                brFuncs.close();
            }

            loaded = true;

            return true;
        } catch (Exception e) {
            // An I/O failure anywhere returns false and leaves loaded unset, even if some values
            // were already applied.
            Crashlytics.logException(e);
        }

        return false;
    }

    // Saves the 26 number variables, each with a zero imaginary part, to the nums file and the
    // function definitions to the funcs file
    static boolean saveVariables(Context context) {
        // nums is rewritten before funcs, so if writing funcs fails the numbers are already saved
        // while the method returns false.
        try {
            File numsFile = new File(context.getFilesDir(), "nums");

            BufferedWriter bwNum;
            bwNum = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(numsFile)));

            for (int i = 0; i < 26; i++) {
                // Each line is the value's long bits, then "|", then the bits of zero, the form
                // the nums loop splits at '|'.
                bwNum.write(Double.doubleToLongBits(VariableManager.getValue((char) ('a' + i))) + "|" + zeroBits + "\n");
            }

            bwNum.close();

            File funcsFile = new File(context.getFilesDir(), "funcs");

            BufferedWriter bwFunc;

            bwFunc = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(funcsFile)));

            for (int i = 0; i < 23; i++) {
                char label = (char) (97 + i);

                // Reserved symbols are not saved, but keep their "?" line so that the letters
                // after them load in place.
                if (SymbolReserver.isReserved(label)) {
                    bwFunc.write("?\n");
                    continue;
                }

                Definition variableDefinition = VariableManager.getDefinition(label);

                // An undefined function is written as "?"
                String variableText = "?\n";

                if (variableDefinition != null) {
                    // The argument is written first and the expression after it, which the loader
                    // splits back with charAt(0) and substring(1).
                    variableText = variableDefinition.getArgument() + variableDefinition.getExpression() + "\n";
                }

                bwFunc.write(variableText);
            }

            bwFunc.close();

            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return false;
    }
}
