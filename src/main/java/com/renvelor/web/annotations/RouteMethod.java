/*
 * The HTTP verbs that RouteMapping's method attribute can name.
 */
package com.renvelor.web.annotations;

/**
 * 请求类型
 *
 */
public enum RouteMethod {
	/**
	 * Each handler method below picks one of these four through RouteMapping(method = ...).
	 */
	GET, POST, PATCH, DELETE;
}
