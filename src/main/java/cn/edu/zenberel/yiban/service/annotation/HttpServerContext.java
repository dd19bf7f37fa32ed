package cn.edu.zenberel.yiban.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * HttpServer context class,used to register a context for server
 *
 * Java interface annotation attributes : they can be primitive types or String, Class, annotation or enumerated(枚举)
 * */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface HttpServerContext {
    /**
     * Copied verbatim into a Java string literal in the generated class, so it must not contain a
     * double quote or backslash.
     */
    String path();
}
