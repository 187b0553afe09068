/*
 * Maps integer proxy codes to enum constants: fromCode returns F5 for 1 and INVALID for every
 * other code.
 */
package com.lanrilor.sdk;

/*
 * Proxy type definitions for Proxy considerations
 */
public enum ProxyType {
    F5(1),
    INVALID(-1);
    int code=-1;

    ProxyType(int code) {
        this.code = code;
    }

    static ProxyType fromCode(int code){
        switch (code){
            case 1:
                return F5;
            default:
                return INVALID;
        }
    }

    public int getCode(){
        return code;
    }
}
