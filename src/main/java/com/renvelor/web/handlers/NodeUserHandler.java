/*
 * Serves node user endpoints under "/api": add or update, delete, fetch one, and list the users of
 * a node. Each handler takes the token from the authenticated principal and calls
 * TerminalUserHttpService. It answers with the remote "result" or "message". Passwords are encoded
 * with DESUtils before they leave this process. After a successful remote write, the same encoded
 * value is stored locally through DbUtils under the returned user id. Deletes drop the local row
 * only after the remote delete succeeds, and reads first call pullTerminalUserPassword. Any
 * exception is logged and answered with a 500.
 */
package com.renvelor.web.handlers;

import com.renvelor.config.GlobalConstants;
import com.renvelor.entitys.TerminalUser;
import com.renvelor.manager.AbstractHttpService;
import com.renvelor.manager.LwamsDataService;
import com.renvelor.manager.impl.http.TerminalUserHttpService;
import com.renvelor.util.DESUtils;
import com.renvelor.util.DbUtils;
import com.renvelor.util.JsonUtils;
import com.renvelor.util.R;
import com.renvelor.web.annotations.RouteHandler;
import com.renvelor.web.annotations.RouteMapping;
import com.renvelor.web.annotations.RouteMethod;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RouteHandler("/api")
public class NodeUserHandler {
	private static final Logger log = LoggerFactory.getLogger(NodeUserHandler.class);

	private final TerminalUserHttpService terminalUserHttpService = AbstractHttpService.terminalUser();

	private final LwamsDataService lwamsDataService = LwamsDataService.create();

	/**
	 * 添加节点用户
	 */
	@RouteMapping(value = "/nodeuser", method = RouteMethod.POST)
	public Handler<RoutingContext> add() {
		return ctx -> {
			try {
				String token = ctx.user().principal().getString("token");

				// This method stops here while no host key is set, even though it does not send
				// the key itself.
				if (StringUtils.isBlank(GlobalConstants.HOST_KEY)) {
					R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "未设置主机KEY");
					return;
				}

				TerminalUser terminalUser = JsonUtils.toJavaBean(ctx.getBodyAsString(), TerminalUser.class);

				terminalUser.setLastModifiedLocation("SUBMANAGER");

				// Stays null unless a password was supplied; it later decides whether the local
				// password row is rewritten.
				String encode = null;
				JsonObject reponse;
				if (StringUtils.isBlank(terminalUser.getId())) {
					// Creating a user requires a password; an update may leave it blank to keep
					// the stored one.
					if (StringUtils.isBlank(terminalUser.getPassword())) {
						R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "请输入密码");
						return;
					}

					// The plain password is replaced in the bean, so only the encoded form goes to
					// the remote service.
					encode = DESUtils.encode(terminalUser.getPassword());
					terminalUser.setPassword(encode);

					reponse = terminalUserHttpService.add(token, terminalUser);
				} else {
					// For an update with a blank password nothing is encoded, encode stays null,
					// and the local row is left as it was.
					if (StringUtils.isNotBlank(terminalUser.getPassword())) {
						encode = DESUtils.encode(terminalUser.getPassword());
						terminalUser.setPassword(encode);
					}

					reponse = terminalUserHttpService.update(token, terminalUser);
				}

				if (terminalUserHttpService.succeeded(reponse)) {
					JsonObject result = reponse.getJsonObject("result", new JsonObject());
					// Only when a password was encoded: the row for the id the remote service
					// returned is deleted and then inserted again with the new value.
					if (encode != null) {
						// For a new user this id exists only in the reply, which is why the local
						// write waits for the remote call to succeed.
						DbUtils.delete(result.getString("id"));

						DbUtils.insert(result.getString("id"), encode);
					}
					R.ok(ctx, result);
				} else {
					R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), reponse.getString("message"));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "服务器错误");
			}
		};
	}

	/**
	 * 删除节点用户
	 */
	@RouteMapping(value = "/nodeuser/:id", method = RouteMethod.DELETE)
	public Handler<RoutingContext> delete() {
		return ctx -> {
			try {
				String token = ctx.user().principal().getString("token");

				String id = ctx.request().getParam("id");

				JsonObject reponse = terminalUserHttpService.delete(token, id);

				if (terminalUserHttpService.succeeded(reponse)) {
					// The local password row goes only after the remote delete succeeds; if the
					// remote call fails, both copies stay.
					DbUtils.delete(id);

					R.ok(ctx, new JsonObject());
				} else {
					R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), reponse.getString("message"));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "服务器错误");
			}
		};
	}

	/**
	 * 获取节点用户
	 */
	@RouteMapping(value = "/nodeuser/:id", method = RouteMethod.GET)
	public Handler<RoutingContext> get() {
		return ctx -> {
			try {
				// Pulls passwords before the lookup; an exception here also ends in a 500.
				lwamsDataService.pullTerminalUserPassword();
				
				String token = ctx.user().principal().getString("token");

				String id = ctx.request().getParam("id");

				JsonObject reponse = terminalUserHttpService.get(token, id);

				if (terminalUserHttpService.succeeded(reponse)) {
					JsonObject result = reponse.getJsonObject("result", new JsonObject());
					R.ok(ctx, result);
				} else {
					R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), reponse.getString("message"));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "服务器错误");
			}
		};
	}

	/**
	 * 节点用户列表
	 */
	@RouteMapping(value = "/nodeusers/:nodeId", method = RouteMethod.GET)
	public Handler<RoutingContext> list() {
		return ctx -> {
			try {
				lwamsDataService.pullTerminalUserPassword();
				
				String token = ctx.user().principal().getString("token");

				// Lists the users of the node named in the path, not of this host's key.
				String nodeId = ctx.request().getParam("nodeId");

				JsonObject reponse = terminalUserHttpService.list(token, nodeId);

				if (terminalUserHttpService.succeeded(reponse)) {
					JsonArray result = reponse.getJsonArray("result", new JsonArray());
					R.ok(ctx, result);
				} else {
					R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), reponse.getString("message"));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "服务器错误");
			}
		};
	}
	
}
