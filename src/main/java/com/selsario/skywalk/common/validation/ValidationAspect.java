package com.selsario.skywalk.common.validation;

import java.lang.reflect.Method;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.validation.executable.ExecutableValidator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.BridgeMethodResolver;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

/**
 * Custom implementation of the {@link Validator} framework with {@link Validated} annotation.
 */
@Aspect
public class ValidationAspect implements Ordered {

	/**
	 * Read from the aspect.validation.order property and returned by getOrder, so Spring can rank
	 * this advice against other aspects on the same join point.
	 */
	@Value("${aspect.validation.order}")
	private int aspectOrder;

	private Validator validator;

	/**
	 * Starts with the default Bean Validation provider's validator so the aspect works without
	 * injection; either setter replaces it later.
	 */
	public ValidationAspect() {
		setValidatorFactory(Validation.buildDefaultValidatorFactory());
	}

	/**
	 * A LocalValidatorFactoryBean is unwrapped to the validator it produces; any other Validator
	 * is used as given.
	 */
	public void setValidator(Validator validator) {
		if (validator instanceof LocalValidatorFactoryBean) {
			this.validator = ((LocalValidatorFactoryBean) validator).getValidator();
		} else {
			this.validator = validator;
		}
	}

	public void setValidatorFactory(ValidatorFactory validatorFactory) {
		this.validator = validatorFactory.getValidator();
	}

	@Before("execution(* * (.., @(javax.validation.Valid || javax.validation.constraints..* || com.selsario.skywalk.common.validation..*) (*), ..))")
	public void pointcutMethodArgument(final JoinPoint joinPoint) throws Throwable {

		// obtain the method and class which reflect the target method
		final MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Method theMethod = signature.getMethod();

		// find the appropriate validation groups for this method
		Class<?>[] groups = determineValidationGroups(joinPoint.getThis().getClass(), theMethod);

		// if no validation groups have been detected on  the current method, then return silently
		if (groups == null) {
			return;
		}

		// now proceed to invoke the validation and analysis of the results
		final ExecutableValidator execValidator = this.validator.forExecutables();

		Set<ConstraintViolation<Object>> results;
		try {
			results = execValidator.validateParameters(joinPoint.getThis(), theMethod, joinPoint.getArgs(), groups);
		} catch (IllegalArgumentException ex) {
			// this means we've most probably hit a bridge method in a proxy - so let's try again with the target
			theMethod = BridgeMethodResolver.findBridgedMethod(
					ClassUtils.getMostSpecificMethod(theMethod, joinPoint.getThis().getClass()));
			// The retry has no catch of its own, so a second IllegalArgumentException reaches the
			// caller.
			results = execValidator.validateParameters(joinPoint.getThis(), theMethod, joinPoint.getArgs(), groups);
		}

		// analyze the results of the invocation
		if (!results.isEmpty()) {
			throw new ConstraintViolationException(results);
		}
	}

	/**
	 * Runs only after a normal return, so methods that throw are never checked. Side effects of
	 * the body have already happened when a violation is thrown here.
	 */
	@AfterReturning(value = "execution(@(javax.validation.Valid || javax.validation.constraints..* || com.selsario.skywalk.common.validation..*) * * (..))", returning = "returnValue")
	public void pointcutMethodReturnValue(final JoinPoint joinPoint, final Object returnValue)
			throws Throwable {

		// obtain the method and class which reflect the target method
		final MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Method theMethod = signature.getMethod();

		// find the appropriate validation groups for this method
		Class<?>[] groups = determineValidationGroups(joinPoint.getThis().getClass(), theMethod);

		// if no validation groups have been detected on  the current method, then return silently
		if (groups == null) {
			return;
		}

		// now proceed to invoke the validation and analysis of the results
		final ExecutableValidator execValidator = this.validator.forExecutables();
		final Set<ConstraintViolation<Object>> results = execValidator.validateReturnValue(
				joinPoint.getThis(), theMethod, returnValue, groups);

		// process the results from validation
		if (!results.isEmpty()) {
			throw new ConstraintViolationException(results);
		}
	}

	protected Class<?>[] determineValidationGroups(Class<?> theClass, Method theMethod) {
		// check if validation has been set on the method
		Validated validatedAnn = AnnotationUtils.findAnnotation(theMethod, Validated.class);

		// if validation has not been set on the method then check the target class for it
		if (validatedAnn == null) {
			// theClass is the runtime class of the proxy, and findAnnotation also searches its
			// superclasses and interfaces.
			validatedAnn = AnnotationUtils.findAnnotation(theClass, Validated.class);
		}

		// if the annotation was found then return validation groups from that annotation
		return (validatedAnn != null ? validatedAnn.value() : null);
	}

	@Override
	public int getOrder() {
		return aspectOrder;
	}

}
