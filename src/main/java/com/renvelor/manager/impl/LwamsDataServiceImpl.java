/*
 * Pulls terminal user passwords for this host from the central server, stores them in the local
 * database and reports back which ids were stored. The TerminalUserHttpService singleton makes
 * both server calls, and DbUtils does the storage.
 */
package com.renvelor.manager.impl;

import com.renvelor.config.GlobalConstants;
import com.renvelor.manager.AbstractHttpService;
import com.renvelor.manager.LwamsDataService;
import com.renvelor.manager.impl.http.TerminalUserHttpService;
import com.renvelor.util.DbUtils;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LwamsDataServiceImpl implements LwamsDataService {

    private static final Logger log = LoggerFactory.getLogger(LwamsDataServiceImpl.class);

    private static LwamsDataServiceImpl ourInstance = new LwamsDataServiceImpl();

    public static LwamsDataServiceImpl getInstance() {
        return ourInstance;
    }

    private TerminalUserHttpService terminalUserHttpService = AbstractHttpService.terminalUser();

    private LwamsDataServiceImpl() {
    }

    /**
     * 拉取终端用户密码，存入本地数据库后回报拉取成功
     */
    @Override
    public void pullTerminalUserPassword() {
        // With no host key configured, nothing is requested.
        if (StringUtils.isBlank(GlobalConstants.HOST_KEY)) {
            return;
        }
        JsonObject response = this.terminalUserHttpService.pullUserPassword(GlobalConstants.HOST_KEY);
        // A failed pull is dropped here without logging beyond what requestHttpServer already
        // wrote.
        if (terminalUserHttpService.succeeded(response)) {
            // A missing result array is treated as empty, which stores nothing and sends no
            // acknowledgement.
            JsonArray result = response.getJsonArray("result", new JsonArray());
            try {
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < result.size(); i++) {
                    JsonObject json = result.getJsonObject(i);
                    String id = json.getString("id");
                    String password = json.getString("password");
                    // Deleting before inserting replaces any stored password for the same id.
                    DbUtils.delete(id);
                    DbUtils.insert(id, password);
                    ids.add(id);
                }
                // Ids are acknowledged only after the loop finishes. A database error part way
                // through is logged, and no acknowledgement is sent, even for ids already stored.
                if (!ids.isEmpty()){
                    terminalUserHttpService.pullUserPasswordSuccess(ids);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }


}
