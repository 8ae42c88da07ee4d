package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Active Objects' StringLength (absent from the served 0.8.2 jar): the length of a text column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {
    int UNLIMITED = -1;
    int MAX_LENGTH = 450;

    int value();
}
