/*
 * Converts every exception thrown to a Flex client into a MessageException, because handles
 * returns true for all classes. It logs each exception, then tries three routes in order: the
 * exception's own translate when it is a FlexAwareException, Spring Flex's
 * SecurityExceptionTranslator when that accepts the class, and otherwise a local mapping. The
 * local mapping handles FlexException, ConstraintViolationException and any other throwable.
 */
package com.selsario.skywalk.common.spring;

import flex.messaging.MessageException;

import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.flex.core.ExceptionTranslator;
import org.springframework.flex.security3.SecurityExceptionTranslator;

public class FlexExceptionTranslator implements ExceptionTranslator {

    private final ExceptionTranslator prevTranslator;
    private final Logger logger;

    public void FlexExceptiontranslator() {
    }

    public FlexExceptionTranslator() {
        this.prevTranslator = new SecurityExceptionTranslator();
        this.logger = LoggerFactory.getLogger(this.getClass());
    }

    @Override
    public boolean handles(Class<?> clazz) {
        return true;
    }

    @Override
    public MessageException translate(Throwable t) {
        // The full stack trace is logged when debug is on, for NullPointerException, and when the
        // message is null. Otherwise only toString is logged.
        if (logger.isDebugEnabled() || t instanceof NullPointerException || t.getMessage() == null) {
            logger.error("Exception triggered by client request.", t);
        } else {
            logger.error("Exception triggered by client request:{}", t.toString());
        }

        if (t instanceof FlexAwareException) {
            return ((FlexAwareException) t).translate();
        }

        // Security exceptions keep the standard Spring Flex translation.
        if (prevTranslator.handles(t.getClass())) {
            return prevTranslator.translate(t);
        }
        return translateThroable(t);
    }

    private MessageException translateThroable(Throwable t) {
        MessageException me = new MessageException();
        // The original throwable is kept as root cause in every branch.
        me.setRootCause(t);
        if (t instanceof FlexException) {
            FlexException fe = (FlexException) t;
            me.setMessage(t.getMessage());
            me.setCode(fe.getCode());
            me.setDetails(fe.getDetails());
            me.setExtendedData(fe.getExtendedData());
        } else if (t instanceof ConstraintViolationException) {
            final Set<ConstraintViolation<?>> violations = ((ConstraintViolationException) t).getConstraintViolations();
            String messages = t.getMessage();
            String details = "";
            // With no violations, the exception's own message is kept and details stay empty.
            if (!violations.isEmpty()) {
                messages = violations.stream().map(constraintViolation -> String.format("%s", constraintViolation.getMessage())).collect(Collectors.joining(" "));
                // Example: one violation on path size with invalid value 0 and message "must be
                // greater than 0" gives details "size value '0': must be greater than 0". Several
                // violations are joined with single spaces.
                details = violations.stream().map(constraintViolation -> String.format("%s value '%s': %s", constraintViolation.getPropertyPath(), constraintViolation.getInvalidValue(), constraintViolation.getMessage()))
                        .collect(Collectors.joining(" "));
            }
            me.setMessage(messages);
            me.setDetails(details);
        } else {
            me.setMessage(t.getMessage());
            me.setDetails(t.toString());
        }
        return me;
    }

}
