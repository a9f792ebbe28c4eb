/*
 * Builds the routes by reflection. Each class under com.renvelor.web.handlers that is annotated
 * @RouteHandler is instantiated once through its no-argument constructor. Each of that class's
 * public @RouteMapping methods is then called once, with no arguments, and returns the
 * Handler<RoutingContext> for the class path plus the mapping path. Body and session handlers are
 * registered first on every path, so mapped handlers can read the parsed body and the session. The
 * start future completes with the outcome of binding SERVER_HOST:SERVER_PORT.
 */
package com.renvelor.verticles;

import com.renvelor.config.GlobalConstants;
import com.renvelor.web.annotations.RouteHandler;
import com.renvelor.web.annotations.RouteMapping;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.SessionHandler;
import io.vertx.ext.web.sstore.LocalSessionStore;

import java.lang.reflect.Method;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP服务：注册 com.renvelor.web.handlers 下所有 @RouteHandler 类的 @RouteMapping 方法
 */
public class HttpWebServerVerticle extends AbstractVerticle {
    private static final Logger log = LoggerFactory.getLogger(HttpWebServerVerticle.class);

    @Override
    @SuppressWarnings("unchecked")
    public void start(Future<Void> future) throws Exception {
        Router router = Router.router(vertx);
        router.route().handler(BodyHandler.create());
        router.route().handler(SessionHandler.create(LocalSessionStore.create(vertx)));
        for (Class<?> handlerClass : new Reflections("com.renvelor.web.handlers").getTypesAnnotatedWith(RouteHandler.class)) {
            // A class without an accessible no-argument constructor throws here, and start fails.
            Object handler = handlerClass.getDeclaredConstructor().newInstance();
            String path = handlerClass.getAnnotation(RouteHandler.class).value();
            // getMethods returns only public methods, inherited ones included, so a mapping on a
            // non-public method is skipped.
            for (Method method : handlerClass.getMethods()) {
                RouteMapping mapping = method.getAnnotation(RouteMapping.class);
                if (mapping != null) {
                    log.info("route:" + mapping.method() + " " + path + mapping.value());
                    // A RouteMethod name must also be an HttpMethod constant, or valueOf throws.
                    // For example, a class path of /api with POST and /login registers POST
                    // /api/login.
                    router.route(HttpMethod.valueOf(mapping.method().name()), path + mapping.value())
                        .handler((Handler<RoutingContext>) method.invoke(handler));
                }
            }
        }
        vertx.createHttpServer().requestHandler(router)
            .listen(GlobalConstants.SERVER_PORT, GlobalConstants.SERVER_HOST, ar -> future.handle(ar.mapEmpty()));
    }
}
