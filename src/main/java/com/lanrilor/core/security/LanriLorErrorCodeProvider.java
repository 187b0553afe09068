package com.lanrilor.core.security;

import com.lanrilor.core.LanriLorDevice;

import java.util.List;

/**
 * Takes its codes straight from LanriLorDevice.rootCheckErrorCodes() without filtering them.
 */
class LanriLorErrorCodeProvider implements ErrorCodeProvider {
    @Override
    public List<Integer> getErrorCodes() {
        return LanriLorDevice.rootCheckErrorCodes();
    }
}
