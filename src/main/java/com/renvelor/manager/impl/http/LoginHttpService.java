/*
 * Sends the host's login details to the central server and returns its JSON response.
 */
package com.renvelor.manager.impl.http;

import com.renvelor.manager.AbstractHttpService;
import com.renvelor.model.command.HCmdHttp;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

public class LoginHttpService extends AbstractHttpService {

    private static LoginHttpService ourInstance = new LoginHttpService();

    public static LoginHttpService getInstance() {
        return ourInstance;
    }

    private LoginHttpService() {
    }

    /**
     * Posts account, password, company code, language code and host key as a JSON body to
     * /host/login, with no Authorization header. A failed call comes back as a status 500 object
     * rather than an exception.
     */
    public JsonObject login(String account, String password, String companyCode, String languageCode, String hostKey) {
        JsonObject body = new JsonObject();
        body.put("account",account );
        body.put("password",password );
        body.put("companyCode",companyCode );
        body.put("languageCode",languageCode );
        body.put("hostKey",hostKey );
        HCmdHttp http = new HCmdHttp();
        http.setUrl("/host/login");
        http.setRawBody(body.encode());
        http.setMethod(HttpMethod.POST.name());
        return requestHttpServer(http);
    }

}
