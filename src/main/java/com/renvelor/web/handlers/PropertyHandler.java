/*
 * Reads and changes this instance's settings. get merges the locally stored properties with fixed
 * attributes and adds the live connection state kept in GlobalConstants. save changes the host key
 * in memory and in conf/config.json, then drops the current client connection. reconnection only
 * drops the connection and clears the last disconnect message. pullPassword triggers a password
 * pull. Unlike the other handlers, reconnection and pullPassword have no catch of their own.
 */
package com.renvelor.web.handlers;

import com.renvelor.config.GlobalConstants;
import com.renvelor.entitys.SubProperty;
import com.renvelor.manager.LwamsDataService;
import com.renvelor.util.AppUtil;
import com.renvelor.util.DbUtils;
import com.renvelor.util.R;
import com.renvelor.verticles.ClientProcessorVerticle;
import com.renvelor.web.annotations.RouteHandler;
import com.renvelor.web.annotations.RouteMapping;
import com.renvelor.web.annotations.RouteMethod;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 属性处理器
 *
 */
@RouteHandler("/api/property")
public class PropertyHandler {
	
	private static final Logger log = LoggerFactory.getLogger(PropertyHandler.class);

	private final LwamsDataService lwamsDataService = LwamsDataService.create();
	
	/**
	 * 获取属性
	 */
	@RouteMapping(method = RouteMethod.GET)
	public Handler<RoutingContext> get() {
		return ctx -> {
			try {
				Map<String, String> map = new HashMap<String, String>();
				boolean online = AppUtil.isOnline();
				// Stored properties go into the map first, so the fixed attributes added next
				// replace any entry with the same name.
				List<SubProperty> properties = DbUtils.findAll();
				for (SubProperty property : properties) {
					map.put(property.getName(), property.getValue());
				}
				map.putAll(AppUtil.getFixedAttribute());
				
				String heartbeatDate = null;
				// HEARTBEAT_DATE is read as epoch milliseconds and formatted in the JVM's default
				// time zone; with no heartbeat yet, the reply carries null.
				if (GlobalConstants.HEARTBEAT_DATE != null) {
					heartbeatDate = DateFormatUtils.format(new Date(GlobalConstants.HEARTBEAT_DATE), "yyyy-MM-dd HH:mm:ss");
				}
				// These four keys are put after mapFrom, so they replace any stored property with
				// the same name.
				R.ok(ctx, JsonObject.mapFrom(map).put("online", online).put("heartbeatDate", heartbeatDate).put("HostKey", GlobalConstants.HOST_KEY).put("disconnectMessage", GlobalConstants.DISCONNECT_MESSAGE));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "Server error");
			}
		};
	}
	
	/**
	 * 保存属性
	 */
	@RouteMapping(method = RouteMethod.POST)
	public Handler<RoutingContext> save() {
		return ctx -> {
			try {
				JsonObject request = ctx.getBodyAsJson();
				
				// A body with no "HostKey" counts as the empty key; if one is set, saving such a
				// body sets the key to "".
				String hostKey = request.getString("HostKey", "");
				
				// StringUtils.equals treats two nulls as equal, and nothing below runs when the
				// key is unchanged.
				if (!StringUtils.equals(hostKey, GlobalConstants.HOST_KEY)) {
					// The path is built from the working directory: with user.dir /opt/app it is
					// /opt/app/conf/config.json.
					File configFile = new File(SystemUtils.USER_DIR + File.separator + "conf" + File.separator + "config.json");
					log.info("配置文件exists："+ configFile.exists());
					if (configFile.exists()) {
						String config = FileUtils.readFileToString(configFile, Charset.forName("UTF-8"));
						JsonObject configJson = new JsonObject(config);
						// Only "host.key" changes; the file is read, updated and rewritten whole,
						// so its other settings are kept.
						configJson.put("host.key", hostKey);
						FileUtils.write(configFile, configJson.encode(), Charset.forName("UTF-8"));
					}
					// The in-memory key is updated even when no config file exists, so such a
					// change lasts only until restart.
					GlobalConstants.HOST_KEY = hostKey;
					GlobalConstants.DISCONNECT_MESSAGE = null;
					// Closes the current client after the new key is in place.
					ClientProcessorVerticle.closeClient();
				}
				
				R.ok(ctx, true);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				R.error(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "Server error");
			}
		};
	}
	
	/**
	 * 憑請求重連
	 */
	@RouteMapping(value="/reconnection", method = RouteMethod.POST)
	public Handler<RoutingContext> reconnection() {
		return ctx -> {
			// Closes the client, then clears the disconnect message; with no try/catch, a failure
			// here goes back to Vert.x instead of through R.error.
			ClientProcessorVerticle.closeClient();
			GlobalConstants.DISCONNECT_MESSAGE = null;
			R.ok(ctx, true);
		};
	}
	
	/**
	 * 拉取密码
	 */
	@RouteMapping(value="/pullPassword", method = RouteMethod.POST)
	public Handler<RoutingContext> pullPassword() {
		return ctx -> {
			// Answers true once the pull call returns, without checking its outcome.
			lwamsDataService.pullTerminalUserPassword();
			R.ok(ctx, true);
		};
	}
	
}
