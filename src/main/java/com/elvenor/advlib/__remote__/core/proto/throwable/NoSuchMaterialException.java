package com.elvenor.advlib.__remote__.core.proto.throwable;

/**
 * The ad carries no native material.
 */
public class NoSuchMaterialException extends Exception {

    public NoSuchMaterialException(String message) {
        super(message);
    }
}
