/*
 * Spring FactoryBean that returns a new FlexJavaAdapter on every getObject call, because
 * isSingleton is false. Each adapter gets this bean's name as its id and initialization name.
 * Spring calls setBeanName before getObject, which getObject depends on.
 */
package com.selsario.skywalk.common.spring;

import flex.messaging.config.ConfigMap;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.FactoryBean;

@SuppressWarnings("unused")
public class FlexJavaAdapterFactory implements FactoryBean<Object>, BeanNameAware {

    protected @Logging
    Logger logger;
    private String beanName;
    /**
     * Every adapter is initialized with this same ConfigMap instance, which this class never
     * fills.
     */
    private final ConfigMap properties = new ConfigMap();

    @Override
    public Object getObject() throws Exception {
        FlexJavaAdapter component = new FlexJavaAdapter();
        component.setId(beanName);
        component.initialize(beanName, properties);
        return component;
    }

    @Override
    public Class<?> getObjectType() {
        return FlexJavaAdapter.class;
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public void setBeanName(String name) {
        this.beanName = name;
    }

}
