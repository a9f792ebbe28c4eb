/*
 * Serves POST /api/login. It forwards the posted account, password and languageCode, together with
 * the configured company code and host key, to the cloud login service. On success it sets a user
 * on the context whose principal holds the returned token, and answers with the cloud's result.
 * The user's permission check always answers false.
 */
package com.renvelor.web.handlers;

import com.renvelor.config.GlobalConstants;
import com.renvelor.manager.AbstractHttpService;
import com.renvelor.manager.impl.http.LoginHttpService;
import com.renvelor.util.R;
import com.renvelor.web.annotations.RouteHandler;
import com.renvelor.web.annotations.RouteMapping;
import com.renvelor.web.annotations.RouteMethod;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.AbstractUser;
import io.vertx.ext.auth.AuthProvider;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录处理器：云端返回的 token 作为会话用户的 principal
 */
@RouteHandler("/api")
public class LoginHandler {

	private static final Logger log = LoggerFactory.getLogger(LoginHandler.class);

	private final LoginHttpService loginHttpService = AbstractHttpService.login();

	/**
	 * 登录
	 */
	@RouteMapping(value = "/login", method = RouteMethod.POST)
	public Handler<RoutingContext> login() {
		return ctx -> {
			try {
				// A body that is not a JSON object ends in the catch below, so the client gets the
				// generic server error rather than a message from the cloud.
				JsonObject request = ctx.getBodyAsJson();

				JsonObject reponse = loginHttpService.login(request.getString("account"), request.getString("password"),
						GlobalConstants.COMPANY_CODE, request.getString("languageCode"), GlobalConstants.HOST_KEY);

				if (loginHttpService.succeeded(reponse)) {
					// A success reply without a result object still sets a user, and that user's
					// token is null.
					JsonObject result = reponse.getJsonObject("result", new JsonObject());
					ctx.setUser(new TokenUser(new JsonObject().put("token", result.getString("token"))));
					R.ok(ctx, result);
				} else {
					// The cloud's own message is passed back with status 500. In AgentTest, for
					// example, a wrong password gives "wrong account, password or company".
					R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), reponse.getString("message"));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "服务器错误");
			}
		};
	}

	/**
	 * 会话中的登录用户
	 */
	private static class TokenUser extends AbstractUser {

		private final JsonObject principal;

		TokenUser(JsonObject principal) {
			this.principal = principal;
		}

		@Override
		public JsonObject principal() {
			return principal;
		}

		/**
		 * Left empty, so this user keeps no provider.
		 */
		@Override
		public void setAuthProvider(AuthProvider authProvider) {
		}

		@Override
		protected void doIsPermitted(String permission, Handler<AsyncResult<Boolean>> resultHandler) {
			// Every permission check answers false.
			resultHandler.handle(Future.succeededFuture(false));
		}
	}
}
