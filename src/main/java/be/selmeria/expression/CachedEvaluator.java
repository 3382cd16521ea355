/*
 * Stores a value of type T; setValue also resets cursor to 0 and returns computeAt(0), which
 * subclasses define.
 */
package be.selmeria.expression;

public abstract class CachedEvaluator<T> extends AbstractExpression {
    public T value;
    protected transient int cursor;

    public T setValue(T value) {
        this.value = value;
        this.cursor = 0;
        return computeAt(0);
    }

    protected abstract T computeAt(int index);

    protected CachedEvaluator() throws Exception {
        super((AbstractExpression)  null);
    }
}
