/*
 * Serves node endpoints for creating or updating, deleting, reading and listing terminals, plus a
 * reachability probe. Each method returns a Vert.x handler that reads the caller's token from the
 * authenticated user's principal and forwards the call to the shared TerminalHttpService. It then
 * answers with R.ok carrying the remote "result", or with R.error carrying the remote "message".
 * Nodes are tied to this host through GlobalConstants.HOST_KEY, so add and list stop with a 500
 * while that key is blank. Any exception in a handler is logged and answered with a 500, except in
 * reachable, which answers status false instead.
 */
package com.renvelor.web.handlers;

import com.renvelor.config.GlobalConstants;
import com.renvelor.entitys.Host;
import com.renvelor.entitys.Terminal;
import com.renvelor.manager.AbstractHttpService;
import com.renvelor.manager.LwamsDataService;
import com.renvelor.manager.impl.http.TerminalHttpService;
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

import java.net.InetAddress;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RouteHandler("/api/node")
public class NodeHandler {
	
	private static final Logger log = LoggerFactory.getLogger(NodeHandler.class);

	/**
	 * One remote client per handler instance, shared by every request the routes serve.
	 */
	private final TerminalHttpService terminalHttpService = AbstractHttpService.terminal();

	/**
	 * Used only by list, to pull terminal user passwords before the nodes are fetched.
	 */
	private final LwamsDataService lwamsDataService = LwamsDataService.create();

	/**
	 * 添加节点
	 */
	@RouteMapping(method = RouteMethod.POST)
	public Handler<RoutingContext> add() {
		return ctx -> {
			try {
				// A request with no logged-in user fails here, and the catch below answers it with
				// a 500.
				String token = ctx.user().principal().getString("token");

				// Checked before the body is parsed, so a missing host key is reported even when
				// the body is invalid.
				if (StringUtils.isBlank(GlobalConstants.HOST_KEY)) {
					R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "未设置主机KEY");
					return;
				}

				Terminal terminal = JsonUtils.toJavaBean(ctx.getBodyAsString(), Terminal.class);

				// Marks the record as last changed from this side before it is sent upstream.
				terminal.setLastModifiedLocation("SUBMANAGER");

				// Binds the node to the configured host key, whatever host the client sent.
				terminal.setHost(new Host(GlobalConstants.HOST_KEY));

				JsonObject reponse;
				// A blank id means a new node: {"name":"n1"} goes to add, while
				// {"id":"7","name":"n1"} goes to update.
				if (StringUtils.isBlank(terminal.getId())) {
					reponse = terminalHttpService.add(token, terminal);
				} else {
					reponse = terminalHttpService.update(token, terminal);
				}

				if (terminalHttpService.succeeded(reponse)) {
					// Falls back to an empty object when the remote reply has no "result", so the
					// client still gets a body.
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
	 * 删除节点
	 */
	@RouteMapping(value = "/:id", method = RouteMethod.DELETE)
	public Handler<RoutingContext> delete() {
		return ctx -> {
			try {
				String token = ctx.user().principal().getString("token");

				// Taken from the ":id" path segment; it is passed on without any local check.
				String id = ctx.request().getParam("id");

				JsonObject reponse = terminalHttpService.delete(token, id);

				if (terminalHttpService.succeeded(reponse)) {
					// Answers with an empty object, since the remote delete result is not passed
					// back.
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
	 * 获取节点
	 */
	@RouteMapping(value = "/:id", method = RouteMethod.GET)
	public Handler<RoutingContext> get() {
		return ctx -> {
			try {
				String token = ctx.user().principal().getString("token");

				String id = ctx.request().getParam("id");

				JsonObject reponse = terminalHttpService.get(token, id);

				if (terminalHttpService.succeeded(reponse)) {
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
	 * 节点列表
	 */
	@RouteMapping(method = RouteMethod.GET)
	public Handler<RoutingContext> list() {
		return ctx -> {
			try {
				// Runs before the token and host-key checks, so it runs even when the request then
				// fails on a blank key; its exceptions fall into the same catch.
				lwamsDataService.pullTerminalUserPassword();

				String token = ctx.user().principal().getString("token");

				if (StringUtils.isBlank(GlobalConstants.HOST_KEY)) {
					R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "未设置主机KEY");
					return;
				}

				// Asks only for the nodes registered under this host's key.
				JsonObject reponse = terminalHttpService.list(token, GlobalConstants.HOST_KEY);

				if (terminalHttpService.succeeded(reponse)) {
					// An absent "result" becomes an empty array, so the client always receives a
					// list.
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
	
	/**
	 * 判断IP是否能ping通
	 */
	@RouteMapping(value = "/reachable/:ip", method = RouteMethod.GET)
	public Handler<RoutingContext> reachable() {
		return ctx -> {
			try {
				// InetAddress.getByName also resolves host names, so a name such as "example.org"
				// is looked up before the probe.
				String ip = ctx.request().getParam("ip");
				int timeOut = 3000; // 3秒 
				// Waits up to 3000 ms; InetAddress.isReachable tries ICMP echo or a TCP connection
				// to the echo port, so a host that blocks both reads as unreachable.
				boolean status = InetAddress.getByName(ip).isReachable(timeOut);
				R.ok(ctx, new JsonObject().put("status", status));
			}  catch (Exception e) {
				log.error(e.getMessage(), e);
				// A bad address or a failed probe is not an error to the client; it still gets a
				// success reply with status false.
				R.ok(ctx, new JsonObject().put("status", false));
			}
		};
	}
}
