/*
 * Runtime-visible marker put on handler classes, carrying the path they serve, such as /api/node.
 */
package com.renvelor.web.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 路由处理
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RouteHandler {
	/**
	 * Path for the whole class (for example "/api" or "/api/node" below); empty unless given.
	 */
	String value() default "";
}
