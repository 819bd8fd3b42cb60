package com.elrivan.core;

/**
 * Thrown by the math engine to indicate an arithmetic problem.
 */
public class CalcException extends RuntimeException {
    /**
     * Numeric error code. DecimalMath uses 8 for text it cannot parse and 6 for input outside a
     * function's domain.
     */
    int errorCode;

    /**
     * Constructs a CalcException with the specified detail message.
     *
     * @param errorCode an error number.
     * @param msg the detail message.
     */
    public CalcException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

}
