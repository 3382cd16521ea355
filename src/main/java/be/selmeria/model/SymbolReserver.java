/*
 * Hands out single lowercase letters for CartesianPlot sources. A letter stays in reserved until
 * it is released, which also clears its VariableManager definition. reserveFree only records a
 * letter; checkReservation later defines it with a compiled expression, and only while the letter
 * is still reserved. reserveChar moves an existing reservation's definition to a chosen letter.
 * Every public method is synchronized on the class, so reserved doesn't change during a
 * check-then-add sequence.
 */
package be.selmeria.model;

import be.selmeria.calc.error.SyntaxException;
import be.selmeria.expression.ExpressionWrapper;
import be.selmeria.engine.variables.VariableManager;
import be.selmeria.model.curve.CartesianPlot;

import java.util.HashSet;
import java.util.Set;

public final class SymbolReserver {
    /**
     * reserveFree tries these in this order and takes the first usable one.
     */
    private static final char[] candidateLetters = {'f', 'g', 'h', 'k', 'l', 'm', 'n', 'p', 'q', 'r', 's', 'w', 'a', 'b', 'c', 'd',
            'e', 'i', 'j', 'o', 't', 'u', 'v'};
    /**
     * Public and mutable; a letter is in it from newReservation until releaseChar.
     */
    public static final Set<Character> reserved = new HashSet<>();

    private static synchronized Reservation newReservation(CartesianPlot source, char symbol) {
        reserved.add(symbol);
        return new Reservation(symbol, source.variable);
    }

    /**
     * The new letter must be lowercase, undefined and unreserved. The existing definition is
     * copied to the new letter. If copying throws, the new reservation is released and the
     * exception rethrown, so existing stays untouched. existing is released only after the copy
     * succeeds.
     */
    public static synchronized Reservation reserveChar(CartesianPlot source, Reservation existing,
                                                       char symbol) throws Exception {
        if ('a' <= symbol && symbol <= 'z' && !VariableManager.isDefined(symbol)
                && !reserved.contains(symbol)) {
            Reservation res = newReservation(source, symbol);

            try {
                ExpressionWrapper compiled = VariableManager.getDefinition(existing.symbol).getCompiled();
                VariableManager.define(res.symbol, compiled, true);
            } catch (Exception ex) {
                release(res);
                throw ex;
            }

            release(existing);
            return res;
        } else {
            throw new SyntaxException("Cannot reserve " + symbol);
        }
    }

    /**
     * First drops reserved letters that no longer have a definition, then takes the first
     * candidate that is undefined, unreserved and not used as a function inside compiled.
     */
    public static synchronized Reservation reserveFree(CartesianPlot source,
                                                       ExpressionWrapper compiled) throws SyntaxException {
        dropUnusable();

        for (char ch : candidateLetters) {
            if (!VariableManager.isDefined(ch) && !reserved.contains(ch) && !compiled.isFunction(ch)) {
                return newReservation(source, ch);
            }
        }

        throw new SyntaxException("No names left to reserve");
    }

    public static synchronized void releaseAll() {
        for (char ch : new HashSet<>(reserved)) {
            releaseChar(ch);
        }
    }

    public static synchronized boolean isReserved(char name) {
        return reserved.contains(name);
    }

    public static synchronized boolean release(Reservation res) {
        return releaseChar(res.symbol);
    }

    /**
     * Throws if the plot variable recorded at reservation time differs from compiled's first
     * variable. A letter that was released or dropped returns false without defining anything.
     */
    public static synchronized boolean checkReservation(Reservation res, ExpressionWrapper compiled) throws Exception {
        if (res.dimension != compiled.getFirstVar()) {
            throw new IllegalArgumentException("Reservation dim " + res.dimension + " doesn't match MPInfo dim " + compiled.getFirstVar());
        } else if (reserved.contains(res.symbol)) {
            return VariableManager.define(res.symbol, compiled, true);
        } else {
            return false;
        }
    }

    /**
     * Collects first and removes afterwards, since removing while iterating reserved would throw.
     * Its only caller is the synchronized reserveFree.
     */
    private static void dropUnusable() {
        Set<Character> unusable = new HashSet<>();

        for (char ch : reserved) {
            if (!VariableManager.isDefined(ch)) {
                unusable.add(ch);
            }
        }

        for (char ch : unusable) {
            reserved.remove(ch);
        }
    }

    /**
     * Returns true only when the letter was reserved and its definition was cleared as well.
     */
    private static synchronized boolean releaseChar(char symbol) {
        if (reserved.contains(symbol)) {
            boolean removed = reserved.remove(symbol);
            return VariableManager.clearDefinition(symbol, true) & removed;
        } else {
            return false;
        }
    }

    /**
     * dimension is the source plot's variable at reservation time; checkReservation compares
     * against it.
     */
    public static class Reservation {
        public final char symbol;
        final char dimension;

        Reservation(char symbol, char dimension) {
            this.symbol = symbol;
            this.dimension = dimension;
        }
    }
}
