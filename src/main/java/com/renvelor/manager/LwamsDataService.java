/*
 * Hands out the single instance that pulls terminal user passwords.
 */
package com.renvelor.manager;

import com.renvelor.manager.impl.LwamsDataServiceImpl;

public interface LwamsDataService {

    static LwamsDataService create() {
        return LwamsDataServiceImpl.getInstance();
    }

    void pullTerminalUserPassword();
}
