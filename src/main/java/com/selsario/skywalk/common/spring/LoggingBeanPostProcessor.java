package com.selsario.skywalk.common.spring;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessorAdapter;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Gives every {@link Logging} field of a bean, in its class and its superclasses, the slf4j
 * Logger of the bean's class. It runs right after the bean is instantiated, before its
 * properties are set and before any init method, so the logger is there when those run.
 * Final fields are left alone.
 */
public class LoggingBeanPostProcessor extends InstantiationAwareBeanPostProcessorAdapter implements PriorityOrdered {

	@Override
	public boolean postProcessAfterInstantiation(final Object bean, String beanName) throws BeansException {
		final Logger logger = LoggerFactory.getLogger(ClassUtils.getUserClass(bean.getClass()));
		ReflectionUtils.doWithFields(bean.getClass(), new ReflectionUtils.FieldCallback() {
			@Override
			public void doWith(Field field) throws IllegalAccessException {
				ReflectionUtils.makeAccessible(field);
				field.set(bean, logger);
			}
		}, new ReflectionUtils.FieldFilter() {
			@Override
			public boolean matches(Field field) {
				return field.isAnnotationPresent(Logging.class) && !Modifier.isFinal(field.getModifiers())
						&& field.getType().isAssignableFrom(Logger.class);
			}
		});
		return true;
	}

	@Override
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE;
	}
}
