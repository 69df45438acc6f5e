/*
 * Root of the operation types: it holds an OperationType, the OperableItem it acts on, and an
 * integer value, the only field here marked @Expose for Gson. Equality compares only the types'
 * descriptions, so two operations of the same type are equal whatever their values or items.
 */
package com.alvafen.domain.operation;

import com.alvafen.domain.OperableItem;
import com.google.gson.annotations.Expose;

public abstract class Operation {
    public enum OperationType {
        POWER("POWER"), DIMMING("DIMMING"), COLOR("COLOR"), FAN_SPEED("FAN_SPEED");

        String description;

        OperationType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    @Expose
    protected int value;
    protected OperationType type;
    protected OperableItem operableItem;


    public Operation(OperationType type, OperableItem operableItem) {
        this.type = type;
        this.operableItem = operableItem;
    }

    public int get() {
        return this.value;
    }

    public OperationType getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object object) {
        Operation operation = (Operation) object;
        return this.type.getDescription().equals(operation.type.getDescription());
    }
}
