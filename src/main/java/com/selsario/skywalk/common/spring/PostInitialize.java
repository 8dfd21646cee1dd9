package com.selsario.skywalk.common.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to indicate that the marked method needs to be invoked after the spring context gets initialized.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface PostInitialize {

    // Ordering key among methods marked for post-initialization; it defaults to 0.
    public int order() default 0;

}
