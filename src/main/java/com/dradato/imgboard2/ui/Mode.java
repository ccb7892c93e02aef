/*
 * Lists the five board modes, each tied to a fixed integer code from 0 to 4 that getCode returns.
 */
package com.dradato.imgboard2.ui;

public enum Mode {

    NEW(0),
    FAVORITES(1),
    TOP(2),
    RANDOM(3),
    IMAGE_VIEW(4);

    private int code ;

    Mode(int code ) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
