/*
 * Finds every @PostInitialize method in two steps: it first walks the bean definitions and
 * collects each zero-argument annotated method with its target bean and order, and only then sorts
 * the list and invokes the methods one by one. The system authentication is set before each call
 * and cleared after it.
 */
package com.selsario.skywalk.common.spring;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.ReflectionUtils;

import com.selsario.skywalk.security.service.AuthenticationService;

/**
 * Runs the {@link PostInitialize} methods of the singleton beans once the context that declares
 * this processor has been refreshed: once, lowest order() first (declaration order among equal
 * orders), on the bean behind any AOP proxy, as the system (AuthenticationService.SYSTEM, like the
 * threads that SelsarioThreadFactory starts with the system role), since some of them call
 * secured services. Refresh events of child contexts are ignored. A method that throws is logged
 * and the others still run.
 */
public class PostInitializeProcessor implements ApplicationListener<ContextRefreshedEvent>, ApplicationContextAware {

	private final Logger logger = LoggerFactory.getLogger(PostInitializeProcessor.class);

	/**
	 * compareAndSet lets only the first matching refresh do the work, even if the context is
	 * refreshed again or events arrive on several threads.
	 */
	private final AtomicBoolean done = new AtomicBoolean(false);

	/**
	 * Compared by identity in onApplicationEvent, so events that a child context passes up to this
	 * listener are told apart.
	 */
	private ApplicationContext context;

	/**
	 * One pending invocation: the unwrapped bean, the method, and the order taken from its
	 * annotation.
	 */
	private static final class Call {
		final Object target;
		final Method method;
		final int order;

		Call(Object target, Method method, int order) {
			this.target = target;
			this.method = method;
			this.order = order;
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.context = applicationContext;
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// The context test comes first, so a child context's event never uses up the done flag.
		if (event.getApplicationContext() != context || !done.compareAndSet(false, true)) {
			return;
		}
		ConfigurableListableBeanFactory factory = ((ConfigurableApplicationContext) context).getBeanFactory();
		List<Call> calls = new ArrayList<Call>();
		for (String name : factory.getBeanDefinitionNames()) {
			BeanDefinition definition = factory.getBeanDefinition(name);
			// Lazy beans are skipped so that getBean does not create them early. Factory beans are
			// skipped because getBean by that name returns the product, not the factory.
			if (!definition.isSingleton() || definition.isAbstract() || definition.isLazyInit() || factory.isFactoryBean(name)) {
				continue;
			}
			try {
				Object target = factory.getBean(name);
				// Proxies can wrap proxies, so the loop unwraps until the raw bean. Calls on it
				// bypass the proxy's advice.
				while (target instanceof Advised) {
					target = ((Advised) target).getTargetSource().getTarget();
				}
				// The method list includes superclass methods, but not overridden duplicates.
				// findAnnotation also sees annotations on overridden or interface methods.
				for (Method method : ReflectionUtils.getUniqueDeclaredMethods(target.getClass())) {
					PostInitialize annotation = AnnotationUtils.findAnnotation(method, PostInitialize.class);
					// Annotated methods that take parameters are skipped without any log.
					if (annotation != null && method.getParameterTypes().length == 0) {
						calls.add(new Call(target, method, annotation.order()));
					}
				}
			} catch (Exception e) {
				logger.error("Cannot look for @PostInitialize methods on bean {}", name, e);
			}
		}
		// Collections.sort is stable, so calls with equal orders keep their collected order.
		Collections.sort(calls, new Comparator<Call>() {
			@Override
			public int compare(Call a, Call b) {
				return Integer.compare(a.order, b.order);
			}
		});
		for (Call call : calls) {
			logger.debug("@PostInitialize {}.{}", call.method.getDeclaringClass().getSimpleName(), call.method.getName());
			try {
				// Set again for each call, because the finally block clears it after every call.
				SecurityContextHolder.getContext().setAuthentication(AuthenticationService.SYSTEM);
				ReflectionUtils.makeAccessible(call.method);
				// Anything the method throws arrives wrapped in InvocationTargetException, which
				// is the exception that gets logged.
				call.method.invoke(call.target);
			} catch (Exception e) {
				logger.error("@PostInitialize method {}.{} failed", call.method.getDeclaringClass().getName(), call.method.getName(), e);
			} finally {
				// Clearing keeps the system authentication from staying on the thread that ran the
				// refresh.
				SecurityContextHolder.clearContext();
			}
		}
	}
}
