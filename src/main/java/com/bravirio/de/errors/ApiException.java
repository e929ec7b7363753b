/*
 * Checked exception carrying an integer code and an optional list of API error entries. The
 * one-argument constructor leaves the list null, and getMessage returns null, so handlers read
 * getCode and getErrors instead.
 */
package com.bravirio.de.errors;

import com.bravirio.de.json.entities.APIErrorEntry;

import java.util.ArrayList;

public class ApiException extends Exception {

    private static final long serialVersionUID = -5428816786977165079L;

    private final ArrayList<APIErrorEntry> errors;
    private final Integer code;

    public ApiException(int code) {
        this.code = code;
        this.errors = null;
    }

    public ApiException(int code, ArrayList<APIErrorEntry> errors) {
        this.code = code;
        this.errors = errors;
    }

    @Override
    public String getMessage() {
        return null;
    }

    /**
     * @return the errors
     */
    public ArrayList<APIErrorEntry> getErrors() {
        return errors;
    }

    /**
     * @return the code
     */
    public Integer getCode() {
        return code;
    }
}
