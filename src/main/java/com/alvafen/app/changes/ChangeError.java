/*
 * Gson-bound shape of an error reply: the change the server rejected, plus an inner object holding
 * its integer error codes.
 */
package com.alvafen.app.changes;

import com.alvafen.rest.PushChanges;
import com.google.gson.annotations.Expose;

import java.util.List;

public class ChangeError {
    @Expose
    private PushChanges.Change change;

    @Expose
    private Error error;


    public PushChanges.Change getChange() {
        return this.change;
    }

    public Error getError() {
        return this.error;
    }

    public class Error {

        /**
         * Left null by Gson when the reply has no errorCode field.
         */
        @Expose
        private List<Integer> errorCode;

        public List<Integer> getErrorCode() {
            return this.errorCode;
        }
    }
}
