/*
 * Turns text such as "a=2+3" or "f(x)=x+1" into either a number assignment or a definition of a
 * one-argument function, and applies it through VariableManager. assignKindOf classifies raw text
 * without building an object. parse fills kind, lhs, argument and body. apply then dispatches on
 * kind to assignNumber or defineFunction, and each of those throws IllegalStateException when
 * called for the other kind.
 */
package be.selmeria.model;

import be.selmeria.calc.error.SyntaxException;
import be.selmeria.expression.Normalizer;
import be.selmeria.engine.variables.VariableManager;

/**
 * Присваивание числа или функции одного аргумента букве
 */
public class Assignment extends Expression implements Condition {

    /**
     * kind picks the apply branch. For NUMBER, argument is 0 and body is null; for FUNCTION, body
     * holds the unparsed text after '='.
     */
    private AssignKind kind;
    private char lhs, argument;
    private String body;

    public Assignment(String text) throws Exception {
        super(text);
    }

    @Override
    public String getTypeName() {
        return "Assignment";
    }

    /**
     * Classifies the whole text. "a=2+3" gives NUMBER; "a=a+1" gives NO_ASSIGN because the right
     * side mentions the left letter; "f(x)=x+1" gives FUNCTION.
     */
    public static AssignKind assignKindOf(String text) {
        // Text of two characters or fewer, such as "a=", cannot hold a left side, an '=' and a
        // body.
        if (text.length() <= 2) return AssignKind.NO_ASSIGN;

        char lhs = text.charAt(0);
        char argument;
        if ('a' <= lhs && lhs <= 'w') {       // x, y, z не могут быть левой частью присваивания
            if (text.charAt(1) == '=') {    // NUMBER
                if (!Normalizer.containsChar(text.substring(2), lhs)) {
                    return AssignKind.NUMBER;
                }
            } else if (text.length() >= 5 && text.charAt(1) == '(' && text.charAt(3) == ')' && text.charAt(4) == '=') {
                argument = text.charAt(2);
                // The argument may be any lowercase letter, including x, y or z, but it must
                // differ from the function letter and appear in the body, so "f(x)=2" is not a
                // function.
                if ('a' <= argument && argument <= 'z' && lhs != argument
                        && Normalizer.containsChar(text.substring(5), argument)) {        // FUNCTION as f(x)=x+1
                    return AssignKind.FUNCTION;
                }
            }
        }
        return AssignKind.NO_ASSIGN;
    }

    @Override
    protected void parse(String text) throws Exception {
        // Unlike assignKindOf, this does not check that the body avoids the left letter or uses
        // the argument.
        lhs = text.charAt(0);
        if ('a' > lhs || lhs > 'w') throw new IllegalArgumentException("Invalid LHS");
        if (text.charAt(1) == '=') {
            kind = AssignKind.NUMBER;
            argument = 0;
            body = null;
            // Only the number form is parsed as an expression, from the text after '='; a function
            // body stays as text until defineFunction.
            super.parse(text.substring(2));
        } else if (text.charAt(1) == '(' && text.charAt(3) == ')' && text.charAt(4) == '=') {
            kind = AssignKind.FUNCTION;
            argument = text.charAt(2);
            body = text.substring(5);
        } else {
            throw new IllegalArgumentException("Not an assignment");
        }
    }

    @Override
    public boolean apply() throws Exception {
        if (kind == AssignKind.NUMBER) {
            // isDeferred returns false in this class, so the number branch goes to assignNumber.
            if (isDeferred()) return isUndetermined();
            return assignNumber();
        } else if (kind == AssignKind.FUNCTION) {
            return defineFunction();
        } else {
            throw new IllegalStateException("Assignment type is unknown");
        }
    }

    public AssignKind getKind() {
        return kind;
    }

    public char getLhs() {
        return lhs;
    }

    public char getArgument() {
        return argument;
    }

    public String getBody() {
        return body;
    }

    public boolean assignNumber() {
        if (kind != AssignKind.NUMBER) throw new IllegalStateException("Type is not number");
        // Stores the value held by the Expression base under lhs and returns
        // VariableManager.setValue's result.
        return VariableManager.setValue(lhs, value);
    }

    public boolean isUndetermined() {
        if (kind != AssignKind.NUMBER) throw new IllegalStateException("Type is not number");
        return false;
    }

    public boolean defineFunction() throws Exception {
        if (kind != AssignKind.FUNCTION) throw new IllegalStateException("Type is not function");
        // A letter reserved by another input cannot be redefined, so SyntaxException is thrown
        // before VariableManager is called.
        if (SymbolReserver.isReserved(lhs))
            throw new SyntaxException("Function '" + lhs + "' is reserved by another input");
        return VariableManager.define(lhs, body, argument);
    }

    public boolean isDeferred() {
        return false;
    }

    public static enum AssignKind {
        NO_ASSIGN, NUMBER, FUNCTION;
    }
}
