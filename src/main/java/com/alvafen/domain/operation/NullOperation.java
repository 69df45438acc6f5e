package com.alvafen.domain.operation;

/**
 * Placeholder operation registered for features that have no real operation, so that
 * the feature is known to the handler without a null reference being stored.
 */
public class NullOperation extends Operation {
    private static final String TAG = NullOperation.class.getSimpleName();

    public NullOperation() {
        // It reports type POWER and holds no item, so equals() matches any POWER operation.
        super(OperationType.POWER, null);
    }
}
