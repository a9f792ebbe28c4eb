/*
 * Turns an HCmdHttp description into an OkHttp request and returns the response body as text. The
 * URL, query parameters and headers are copied first, then a body is built from the body type, and
 * the method decides whether that body is attached. The call runs synchronously on a newly created
 * client.
 */
package com.renvelor.util;

import com.renvelor.enums.MessageEnum;
import com.renvelor.exception.LwamsException;
import com.renvelor.model.command.HCmdHttp;

import io.vertx.core.http.HttpMethod;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    public static String request(HCmdHttp hcmd) {

        // 1.构建请求
        Request.Builder request = new Request.Builder();

        // 2.基础信息
        HttpUrl parse = HttpUrl.parse(hcmd.getUrl());
        // HttpUrl.parse gives null for text it cannot read as an http or https URL, e.g. one with
        // no scheme, and that is reported as an unknown URL.
        if (parse == null) {
            throw new LwamsException(MessageEnum.SUB_TASK_HTTP_URL_UNKNOWN);
        }
        HttpUrl.Builder url = parse.newBuilder();
        if (hcmd.getQuery() != null && !hcmd.getQuery().isEmpty()) {
            for (String query : hcmd.getQuery().keySet()) {
                url.addQueryParameter(query, hcmd.getQuery().get(query));
            }
        }
        request.url(url.build());

        if (hcmd.getHeader() != null && !hcmd.getHeader().isEmpty()) {
            for (String header : hcmd.getHeader().keySet()) {
                // addHeader appends, so a name that is already present is sent again rather than
                // replaced.
                request.addHeader(header, hcmd.getHeader().get(header));
            }
        }

        RequestBody requestBody;
        // 5.添加body内容
        if ("x-www-form-urlencoded".equals(hcmd.getBodyType())) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (String formKey : hcmd.getFormUrlencodedBody().keySet()) {
                formBuilder.add(formKey, hcmd.getFormUrlencodedBody().get(formKey));
            }
            requestBody = formBuilder.build();
        } else if ("raw".equals(hcmd.getBodyType())) {
            requestBody = RequestBody.create(MediaType.parse(hcmd.getRawType()), StringUtils.defaultIfBlank(hcmd.getRawBody(), ""));
        } else {
            // Any other body type, including null, falls back to an empty JSON object "{}". GET
            // and HEAD never attach the body.
            requestBody = RequestBody.create(MediaType.parse("application/json"), "{}");
        }
        // 3.设置Http Method
        switch (HttpMethod.valueOf(hcmd.getMethod().toUpperCase())) {
            // The upper-cased name must match a Vert.x HttpMethod constant or valueOf throws.
            // Methods such as OPTIONS pass that step but reach the default branch.
            case GET:
                request.get();
                break;
            case POST:
                request.post(requestBody);
                break;
            case PUT:
                request.put(requestBody);
                break;
            case DELETE:
                request.delete(requestBody);
                break;
            case HEAD:
                request.head();
                break;
            case PATCH:
                request.patch(requestBody);
                break;
            default:
                throw new LwamsException(MessageEnum.SUB_TASK_HTTP_METHOD_UNKNOWN);
        }

        // 4.提交请求
        OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(request.build()).execute();
            ResponseBody body = response.body();
            String result = "";
            if (body != null) {
                // The body is returned whatever the status code, so the text of a 404 or 500 page
                // comes back like a success.
                result = body.string();
            }
            // 6.返回结果
            return result;
        } catch (IOException e) {
            throw new LwamsException(MessageEnum.SUB_TASK_HTTP_REQUEST_FAILED);
        }

    }

}
